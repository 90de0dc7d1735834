package cz.dorvezo.softphone.graphics.drawable;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.util.Units;

import java.io.File;

/**
 * Builds and adjusts the drawables of the call, contact and message screens: contact photos,
 * default avatars, button looks and previews.
 */
public class DrawableUtil {

	/**
	 * Decodes a bitmap resource; vector and other drawables are drawn into a bitmap.
	 */
	@Nullable
	public static Bitmap decodeBitmapFromResource(@NonNull Resources res, int resId) {
		// decodeResource returns null for resources that are not bitmaps, such as vectors; those
		// are drawn through their drawable instead.
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
		if (bitmap == null) {
			Drawable drawable = ResourcesCompat.getDrawable(res, resId, null);
			bitmap = drawable == null ? null : AvatarDrawable.drawableToBitmap(drawable);
		}
		return bitmap;
	}

	/**
	 * Gives the button its icon and background colour. With fitIcon the button takes the icon's
	 * size, for icons drawn with their own margin.
	 */
	public static void decorateButton(@NonNull FloatActionButton button, @NonNull Drawable icon, int color, boolean fitIcon) {
		button.setIconDrawable(icon);
		button.setButtonBackground(color);
		if (fitIcon) {
			button.setLayoutDimensions(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
	}

	/**
	 * Returns the application icon on the canvas of an adaptive icon: 108dp with the icon in the
	 * middle 72dp, the part every launcher mask keeps.
	 */
	@NonNull
	public static Bitmap getAppActionIconBitmap(@NonNull Context context) throws PackageManager.NameNotFoundException {
		Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
		// The canvas is 108dp and the inset is 18dp on each side, leaving 108 - 2 × 18 = 72dp for
		// the icon.
		int size = Units.dp(108);
		int inset = Units.dp(18);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		icon.setBounds(inset, inset, size - inset, size - inset);
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Returns the party's round contact photo, or its initials avatar.
	 */
	@NonNull
	public static Drawable getAvatarDrawableForParty(@NonNull StreamParty party) {
		Bitmap photo = party.contactId == null ? null : getContactPhoto(party.contactId);
		return AvatarDrawable.getDrawableFromBitmap(photo, party.displayName, party.getCurrentTransportUri());
	}

	/**
	 * Returns the width and height of the contact's (large) photo, or null when it has none.
	 */
	@Nullable
	public static Pair<Integer, Integer> getAvatarSize(@Nullable ContactId contactId, boolean large) {
		File path = getPhotoPath(contactId, large);
		return path == null ? null : getImageSize(path);
	}

	/**
	 * Returns the contact's round photo, or its initials avatar.
	 */
	@NonNull
	public static Drawable getContactDrawable(@NonNull Contact contact) {
		Bitmap photo = contact.getContactId() == null ? null : getContactPhoto(contact.getContactId());
		return photo != null ? AvatarDrawable.getDrawableFromBitmap(photo) : getDefaultAvatarForContact(contact);
	}

	@Nullable
	public static Bitmap getContactPhoto(@NonNull ContactId contactId) {
		return getContactPhoto(contactId, false);
	}

	/**
	 * Returns the contact's photo, the large one when asked and there is one; null without photo.
	 */
	@Nullable
	public static Bitmap getContactPhoto(@Nullable ContactId contactId, boolean large) {
		File path = getPhotoPath(contactId, large);
		return path == null ? null : BitmapFactory.decodeFile(path.getAbsolutePath());
	}

	/**
	 * Returns the contact's photo, or the fallback when it has none.
	 */
	@Nullable
	public static Bitmap getContactPhoto(@Nullable Bitmap fallback, @Nullable ContactId contactId) {
		Bitmap photo = getContactPhoto(contactId, false);
		return photo != null ? photo : fallback;
	}

	@NonNull
	public static Drawable getDefaultAvatarForContact(@NonNull Contact contact) {
		Contact.Entry phone = contact.getFirstPhone();
		// The colour comes from the first phone's URI, or from the name when the contact has no
		// phone.
		return new AvatarDrawable(contact.getDisplayName(), phone == null ? null : phone.cUri);
	}

	/**
	 * Returns a size by size light grey tile with the icon in its middle.
	 */
	@NonNull
	public static Bitmap getDefaultPreview(@NonNull Bitmap icon, int size) {
		Bitmap preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		canvas.drawColor(0xFFF0F0F0);
		// The icon is centred. For example, a 48px icon on a 96px tile is drawn at (24, 24). An
		// icon larger than the tile gets negative offsets and is cut at the edges.
		canvas.drawBitmap(icon, (size - icon.getWidth()) / 2f, (size - icon.getHeight()) / 2f, null);
		return preview;
	}

	/**
	 * Returns the width and height of the image file, or null when it is not an image.
	 */
	@Nullable
	public static Pair<Integer, Integer> getImageSize(@NonNull File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read and no pixels are allocated. When decoding fails, outWidth and
		// outHeight stay at or below 0, which returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options.outWidth > 0 && options.outHeight > 0 ? new Pair<>(options.outWidth, options.outHeight) : null;
	}

	@NonNull
	public static Drawable getRoundRect(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	/**
	 * Returns the drawable marked to be mirrored in right-to-left layouts.
	 */
	@NonNull
	public static Drawable getRtlMirroredDrawable(@NonNull Drawable drawable) {
		// mutate keeps the change from reaching other drawables that share the same constant
		// state, such as those loaded from the same resource.
		Drawable mirrored = drawable.mutate();
		DrawableCompat.setAutoMirrored(mirrored, true);
		return mirrored;
	}

	@NonNull
	public static Drawable getStateListDrawable(@NonNull Drawable pressed, @NonNull Drawable normal) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		// A StateListDrawable uses the first state set that matches. The empty set matches every
		// state, so it must be added after the pressed one.
		drawable.addState(new int[0], normal);
		return drawable;
	}

	/**
	 * Returns a copy of the image with the overlay (such as a play sign) drawn in its middle.
	 */
	@NonNull
	public static Bitmap mergeOverlayImage(@NonNull Bitmap image, @Nullable Bitmap overlay) {
		// The copy is mutable and separate from the source, so drawing the overlay leaves the
		// input bitmap as it was.
		Bitmap merged = image.copy(Bitmap.Config.ARGB_8888, true);
		if (overlay != null) {
			new Canvas(merged).drawBitmap(overlay, (merged.getWidth() - overlay.getWidth()) / 2f,
					(merged.getHeight() - overlay.getHeight()) / 2f, null);
		}
		return merged;
	}

	/**
	 * Makes the view's background partly transparent (0 to 255), leaving its content opaque.
	 */
	public static void setButtonAlpha(@NonNull View view, int alpha) {
		Drawable background = view.getBackground();
		if (background != null) {
			// mutate keeps the alpha from spreading to other views that share the same background
			// state.
			background.mutate().setAlpha(alpha);
		}
	}

	/**
	 * Paints the drawable's shape in the colour.
	 */
	public static void setDrawableColor(@Nullable Drawable drawable, int color) {
		if (drawable != null) {
			// SRC_IN keeps the drawable's own alpha (its shape) and replaces every colour with the
			// given one.
			drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		}
	}

	@Nullable
	private static File getPhotoPath(@Nullable ContactId contactId, boolean large) {
		if (contactId == null) {
			return null;
		}
		Contact contact = Contact.create(contactId, "", null);
		File path = large ? contact.getLargePhotoPath() : contact.getPhotoPath();
		// A path that is missing or is not a regular file counts as no photo.
		return path != null && path.isFile() ? path : null;
	}
}
