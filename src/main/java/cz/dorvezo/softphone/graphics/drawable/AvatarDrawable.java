package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.util.Units;

import java.util.Locale;

/**
 * Round avatar for people without a photo: the initials of the name on a colour picked from the
 * address, so one person always gets the same colour.
 */
public class AvatarDrawable extends Drawable {

	/**
	 * Fourteen colours; pickColor maps every key to one of them.
	 */
	private static final int[] COLORS = {
			0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
			0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
			0xFFA1887F, 0xFF90A4AE,
	};

	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mTextBounds = new Rect();
	private final String mInitials;

	/**
	 * @param name shown as initials; a name without letters, such as a number, shows none
	 * @param uri  picks the colour; the name does when it is empty
	 */
	public AvatarDrawable(@Nullable String name, @Nullable String uri) {
		mInitials = getInitials(name);
		mBackgroundPaint.setColor(pickColor(TextUtils.isEmpty(uri) ? name : uri));
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		Rect bounds = getBounds();
		// The circle fits the shorter side, so bounds that are not square still give a round
		// avatar.
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mBackgroundPaint);
		if (mInitials.isEmpty()) {
			return;
		}
		// Two letters are drawn at 0.8 of the radius so they fit inside the circle; one letter is
		// drawn at the full radius. For example, a radius of 60px gives 48px text for two letters.
		mTextPaint.setTextSize(radius * (mInitials.length() > 1 ? 0.8f : 1f));
		mTextPaint.getTextBounds(mInitials, 0, mInitials.length(), mTextBounds);
		// drawText places the baseline at y, so moving down by half the measured glyph height
		// centres the letters. The bounds must be measured after setTextSize.
		canvas.drawText(mInitials, bounds.exactCenterX(), bounds.exactCenterY() + mTextBounds.height() / 2f, mTextPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return Units.dp(40);
	}

	@Override
	public int getIntrinsicHeight() {
		return Units.dp(40);
	}

	@Override
	public void setAlpha(int alpha) {
		mBackgroundPaint.setAlpha(alpha);
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(@Nullable ColorFilter colorFilter) {
		// Only the circle takes the filter; the initials keep their own paint.
		mBackgroundPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Everything outside the circle is left transparent.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Returns the drawable as a bitmap of its own size; a bitmap drawable gives its bitmap.
	 */
	@NonNull
	public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable without an intrinsic size reports -1; such a drawable gets 40dp.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Units.dp(40);
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Units.dp(40);
		return drawableToBitmap(drawable, width, height);
	}

	/**
	 * Draws the drawable into a new bitmap of the given size.
	 */
	@NonNull
	public static Bitmap drawableToBitmap(@NonNull Drawable drawable, int width, int height) {
		// createBitmap refuses a width or height of zero or less, so each side is at least 1px.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		// The drawable's bounds are restored so it still draws at its old place wherever else it
		// is shown.
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(oldBounds);
		return bitmap;
	}

	@NonNull
	public static Drawable getDefaultGroupImage(@Nullable String name, @Nullable String uri) {
		return new AvatarDrawable(name, uri);
	}

	/**
	 * Returns the photo cut to a circle.
	 */
	@NonNull
	public static Drawable getDrawableFromBitmap(@NonNull Bitmap bitmap) {
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(AndroidUtil.getResources(), bitmap);
		drawable.setCircular(true);
		return drawable;
	}

	/**
	 * Returns the photo cut to a circle, or the initials avatar when there is no photo.
	 */
	@NonNull
	public static Drawable getDrawableFromBitmap(@Nullable Bitmap bitmap, @Nullable String name, @Nullable String uri) {
		return bitmap != null ? getDrawableFromBitmap(bitmap) : new AvatarDrawable(name, uri);
	}

	/**
	 * Returns the round contact photo, or the initials avatar, as a size by size bitmap for a
	 * notification's large icon.
	 */
	@NonNull
	public static Bitmap getNotificationBitmap(@Nullable ContactId contactId, @Nullable String name, @Nullable String uri, int size) {
		Bitmap photo = contactId == null ? null : DrawableUtil.getContactPhoto(contactId);
		return drawableToBitmap(getDrawableFromBitmap(photo, name, uri), size, size);
	}

	/**
	 * Returns the avatar colour of the party, taken from its address.
	 */
	public static int pickColor(@NonNull StreamParty party) {
		String key = party.getCurrentTransportUri();
		return pickColor(TextUtils.isEmpty(key) ? party.displayName : key);
	}

	private static int pickColor(@Nullable String key) {
		// Math.abs is applied to the remainder rather than the hash, so even Integer.MIN_VALUE
		// gives an index from 0 to 13. For example, a hash of -20 gives -20 % 14 = -6, which
		// becomes index 6. A null key always gets the first colour.
		return COLORS[Math.abs((key == null ? 0 : key.hashCode()) % COLORS.length)];
	}

	/**
	 * Returns the first letters of the first and last words, upper-cased.
	 */
	@NonNull
	private static String getInitials(@Nullable String name) {
		if (name == null) {
			return "";
		}
		StringBuilder initials = new StringBuilder();
		String last = "";
		// Trimming first keeps split from giving an empty first word. Words that start with
		// something other than a letter are skipped. For example, "Jan van Novak" gives "JN", and
		// "+420 123" gives "". codePointAt keeps a letter outside the BMP whole.
		for (String word : name.trim().split("\\s+")) {
			if (!word.isEmpty() && Character.isLetter(word.codePointAt(0))) {
				String letter = new String(Character.toChars(word.codePointAt(0)));
				if (initials.length() == 0) {
					initials.append(letter);
				} else {
					last = letter;
				}
			}
		}
		return initials.append(last).toString().toUpperCase(Locale.getDefault());
	}
}
