/*
 * Binds conversation rows through SimpleAdapter and then styles each row by the value in its
 * hidden type field: "1" puts the bubble on the left with the item_bg background, and "6" puts it
 * on the right with the outgoing background. Any other value keeps the layout's own styling. The
 * display width given to the constructor sets the text inset. Two helpers sit beside the binding:
 * one finds a contact photo by phone number through the contacts provider, and one crops a bitmap
 * into a circle.
 */
package com.meldarix.app.ui.messages;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.meldarix.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageHistoryAdapter extends SimpleAdapter{

	
	/**
	 * The same list that is passed to SimpleAdapter, so changes to it are what the adapter shows.
	 */
	ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	/**
	 * Display width in pixels, used only to derive the message padding in getView.
	 */
	int width;
	/**
	 * Needed by getIMAGEPhoto for its ContentResolver, so that helper only works on an instance
	 * built through the constructor.
	 */
	Context mContext;

	public MessageHistoryAdapter(Context context,
			ArrayList<HashMap<String, String>> data, int resource,
			String[] from, int[] to,int displayWidth) {
		super(context, data, resource, from, to);
		mContext=context;
		rows=data;
		this.width = displayWidth;
		
	}

	@Override

	public View getView(int position, View convertView, ViewGroup parent) {
		// SimpleAdapter fills every bound view first, so the type text read below is already this
		// row's value, even when convertView is recycled.
		View view = super.getView(position, convertView, parent);
		TextView type=(TextView) view.findViewById(R.id.textView_remote_type);
		TextView number=(TextView) view.findViewById(R.id.textView_remote_number);
		ImageView im_incoming=(ImageView) view.findViewById(R.id.msg_image_incoming);
		ImageView im_outgoing=(ImageView) view.findViewById(R.id.msg_image_outgoing);
	
		LinearLayout ll_type=(LinearLayout) view.findViewById(R.id.ll_type);
		TextView textView_msg=(TextView) view.findViewById(R.id.textView_msg);
		TextView textDate=(TextView) view.findViewById(R.id.textView_date);
		LinearLayout ll_type_top=(LinearLayout) view.findViewById(R.id.ll_type_top);
		LinearLayout ll_type_date=(LinearLayout) view.findViewById(R.id.ll_type_date);
		
		// The inset grows with the screen: a width of 720 gives 720/15 = 48 pixels, and the other
		// three sides stay at 5.
		int padding=width/15;
		
		String name=number.getText().toString();
		// The inset goes on the side the bubble opens toward, so "1" pads the left and "6" pads
		// the right.
		if(type.getText().toString().equals("1")){
			
			textView_msg.setPadding(padding, 5, 5, 5);
			ll_type_date.setGravity(Gravity.LEFT);
			ll_type.setBackgroundResource(R.drawable.item_bg);
			ll_type_top.setGravity(Gravity.LEFT);
			
		}else if(type.getText().toString().equals("6")){
		
			ll_type.setBackgroundResource(R.drawable.item_bg_outgoing);
			ll_type_date.setGravity(Gravity.RIGHT);
			ll_type_top.setGravity(Gravity.RIGHT);
			textView_msg.setPadding(5, 5, padding, 5);
		}
		
		return view;
	}
	/**
	 * Looks up the first contact whose number matches and streams its photo. It returns null when
	 * no contact matches or the contact has no photo, and a close failure on the stream is
	 * ignored.
	 */
	public Bitmap getIMAGEPhoto(String phoneNumber) {
		Bitmap bitmap = null;
		Uri phoneUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		ContentResolver cr = mContext.getContentResolver();
		Cursor contact = cr.query(phoneUri, new String[] { ContactsContract.Contacts._ID }, null,
				null, null);
		// moveToFirst() is false on an empty result, so an unknown number skips straight to
		// closing the cursor and returns null.
		if (contact.moveToFirst()) {
			long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
			Uri photoUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, userId);
			if (photoUri != null) {
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(cr, photoUri);
				if (input != null) {
					bitmap = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		contact.close();
		return bitmap;
	}
	/**
	 * Method to convert bitmap to circular image.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage,int width) {
		int targetWidth = width;
		int targetHeight = width;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		// The clip circle is centered in the square and touches its edges: for a width of 52 the
		// center is (25.5, 25.5) and the radius is 26.
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);
		
		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		// The whole source is stretched into the width by width square, so a non-square photo is
		// distorted before the circular clip is applied.
		canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(),
				sourceBitmap.getHeight()), new Rect(0, 0, targetWidth,
				targetHeight), null);
		return targetBitmap;
	}

}
