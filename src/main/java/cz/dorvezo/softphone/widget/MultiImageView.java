/*
 * Shows the avatars of an event stream's parties in one image view. A single party's avatar
 * drawable is shown as is. Two or more are scaled and overlaid onto a 40 dp square bitmap.
 * loadImages fetches one avatar drawable per party, getCombinedBitmap picks a layout by count, and
 * the mergeBitmaps overloads place each bitmap on the shared canvas.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;

public class MultiImageView extends AppCompatImageView {

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawable(EventStream eventStream) {
        // A null stream or a stream with no parties leaves the current image unchanged.
        if (eventStream == null || eventStream.getStreamPartyCount() <= 0) //Verify eventStream
            return;

        Drawable[] drawables = loadImages(eventStream);

        if (drawables.length == 1) {
            setImageDrawable(drawables[0]);
            return;
        }

        //Combine images
        Bitmap combinedBitmap = getCombinedBitmap(drawables);
        setImageBitmap(combinedBitmap);
    }

    /**
     * The default branch reads indexes 0 to 3, so it expects at least four drawables.
     * setImageDrawable only calls this method with two or more, and cases 2 and 3 cover the
     * smaller counts. Entries past the fourth are not drawn.
     */
    public Bitmap getCombinedBitmap(Drawable[] drawables) {
        int size = Units.dp(40.0f);
        Bitmap combinedBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        //Sizes of the individual avatars
        int firstImageSize = Units.dp(23.0f);
        int smallerImageSize = Units.dp(20.0f);

        Canvas canvas = new Canvas(combinedBitmap);
        switch (drawables.length) {
            case 2:
                Bitmap bitmap0 = AvatarDrawable.drawableToBitmap(drawables[0], firstImageSize, firstImageSize);
                Bitmap bitmap1 = AvatarDrawable.drawableToBitmap(drawables[1], firstImageSize, firstImageSize);

                mergeBitmaps(canvas, bitmap0, bitmap1);
                break;
            case 3:
                int middleImageSize = Units.dp(21.0f);
                Bitmap bitmap00 = AvatarDrawable.drawableToBitmap(drawables[0], middleImageSize, middleImageSize);
                Bitmap bitmap01 = AvatarDrawable.drawableToBitmap(drawables[1], middleImageSize, middleImageSize);
                Bitmap bitmap02 = AvatarDrawable.drawableToBitmap(drawables[2], smallerImageSize, smallerImageSize);

                mergeBitmaps(canvas, bitmap00, bitmap01, bitmap02);
                break;
            default:
                //Load images as bitmaps
                Bitmap bitmap10 = AvatarDrawable.drawableToBitmap(drawables[0], smallerImageSize, smallerImageSize);
                Bitmap bitmap11 = AvatarDrawable.drawableToBitmap(drawables[1], smallerImageSize, smallerImageSize);
                Bitmap bitmap12 = AvatarDrawable.drawableToBitmap(drawables[2], smallerImageSize, smallerImageSize);
                Bitmap bitmap13 = AvatarDrawable.drawableToBitmap(drawables[3], smallerImageSize, smallerImageSize);

                mergeBitmaps(canvas, bitmap10, bitmap11, bitmap12, bitmap13);
        }
        return combinedBitmap;
    }

    private void mergeBitmaps(Canvas canvas, Bitmap bitmap0, Bitmap bitmap1) {
        drawBitmap(canvas, bitmap0, 0, 0);
        // The second avatar is drawn at 16 dp on both axes, after the first, so it sits on top.
        // With 23 dp avatars the two overlap by 7 dp and the pair ends at 39 dp.
        drawBitmap(canvas, bitmap1, Units.dp(16.0f), Units.dp(16.0f));
    }

    private void mergeBitmaps(Canvas canvas, Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2) {
        // The top avatar is offset by half its 21 dp width, so it spans about 10.5 to 31.5 dp,
        // near the middle of the 40 dp square. The lower two start 18 and 19 dp down and overlap
        // it slightly.
        drawBitmap(canvas, bitmap0, bitmap0.getWidth()/2, 0);
        drawBitmap(canvas, bitmap1, 0, Units.dp(18.0f));
        drawBitmap(canvas, bitmap2, Units.dp(20.0f), Units.dp(19.0f));
    }

    private void mergeBitmaps(Canvas canvas, Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3) {
        drawBitmap(canvas, bitmap0, 0, 0 );
        // The offsets come from the first avatars' sizes, all 20 dp here, which gives a 2×2 grid
        // that fills the 40 dp square exactly.
        drawBitmap(canvas, bitmap1, bitmap0.getWidth(), 0);
        drawBitmap(canvas, bitmap2, 0, bitmap1.getHeight());
        drawBitmap(canvas, bitmap3, bitmap1.getWidth(), bitmap1.getHeight());
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y) {
        canvas.drawBitmap(bitmap, x, y, null);
    }

    /**
     * Load avatar drawables of all stream parties.
     * They are kept as drawables, not bitmaps yet, since they will be scaled to the right size
     * when creating the combined bitmap
     **/
    private Drawable[] loadImages(EventStream eventStream) {
        // The array length equals the party count, with one avatar per party index.
        Drawable[] drawables = new Drawable[eventStream.getStreamPartyCount()];
        for (int i = 0; i < eventStream.getStreamPartyCount(); i++) {
            drawables[i] = DrawableUtil.getAvatarDrawableForParty(eventStream.getStreamParty(i));
        }
        return drawables;
    }
}
