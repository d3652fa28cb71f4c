/*
 * Shows a captured image inside a frame with location, game and scene captions read from the
 * launching intent, and lets the user cancel or share a rendered copy. onCreate inflates the
 * layout and binds the views. onStart fills the captions, wires both buttons to one listener and
 * loads the image file through Picasso into a Target that hands the bitmap to the preview widget.
 * Sharing draws the frame into a bitmap, writes it over the same file and starts a send activity
 * for a result. Any return from that activity finishes this screen.
 */
package com.telmerel.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telmerel.app.R;
import com.telmerel.app.utils.BitmapUtils;
import com.telmerel.app.widget.SelfiePreview;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

public class SelfiePreviewActivity extends Activity
{
	@InjectView(R.id.selfie_picture_frame)
	RelativeLayout pictureFrame;
	@InjectView(R.id.selfie_preview)
	SelfiePreview selfiePreview;
	@InjectView(R.id.selfie_cancelButton)
	TextView cancelButton;
	@InjectView(R.id.selfie_shareButton)
	ImageButton shareButton;
	@InjectView(R.id.selfie_locationText)
	TextView locationText;
	@InjectView(R.id.selfie_gameText)
	TextView gameText;
	@InjectView(R.id.selfie_sceneText)
	TextView sceneText;
	
	/**
	 * Intent extra keys: the first three are formatted into caption strings, and EXTRA_IMAGE holds
	 * the image file path.
	 */
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
	public static final String EXTRA_GAME = "EXTRA_GAME";
	public static final String EXTRA_SCENE = "EXTRA_SCENE";
	public static final String EXTRA_IMAGE = "EXTRA_IMAGE";
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		this.setContentView(R.layout.selfie);
		
		// Binding must follow setContentView because the views are looked up in the inflated
		// layout. onStart relies on these fields being set.
		ButterKnife.inject(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Caps the location caption at half the screen width, for example 540 px on a display 1080
		// px wide.
		locationText.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);

		locationText.setText(getExtraLocation());
		gameText.setText(getExtraGame());
		sceneText.setText(getExtraScene());
		
		cancelButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		
		// The memory cache is skipped so each start decodes the file again. Sharing overwrites
		// that file, so a cached bitmap could show stale content.
		Picasso.with(this).
			load(new File(getExtraImage())).
			skipMemoryCache().
			into(target);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result from the share activity, including a cancelled share, closes this screen.
		// requestCode and data are not read.
		this.finish();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Both buttons share this listener, so the view id selects the action.
			if(v.getId() == R.id.selfie_cancelButton)
			{
				this.cancel();
			}
			else if(v.getId() == R.id.selfie_shareButton )
			{
				this.share();
			}
		}

		// Renders the picture frame over the original image file and shares it
		private void share()
		{
			File file = new File(getExtraImage());
			
			pictureFrame.measure(-1, -1);
			// The bitmap takes the frame's laid-out size. If that size is zero,
			// Bitmap.createBitmap throws IllegalArgumentException.
			int width = pictureFrame.getWidth();
			int height = pictureFrame.getHeight();
			
			Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			Canvas c = new Canvas( bitmap );

			// Draws the frame and all its children, including the preview and the captions, into
			// the bitmap.
			pictureFrame.draw(c);
			
			BitmapUtils.saveBitmapTo(file, bitmap, true);
			
			Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setType("image/jpeg");
            
            startActivityForResult(shareIntent, 1);
		}

		private void cancel()
		{
			SelfiePreviewActivity.this.finish();
		}
	};
	
	/**
	 * Callers need the launching intent to carry extras, because the getters below dereference
	 * this bundle.
	 */
	private Bundle getArguments()
	{
		return getIntent().getExtras();
	}

	private String getExtraLocation()
	{
		// If the extra is absent, getString returns null and String.format renders it as the text
		// "null".
		return String.format(this.getString(R.string.selfie_location_format), getArguments().getString(EXTRA_LOCATION));
	}
	
	private String getExtraGame()
	{
		return String.format(this.getString(R.string.selfie_game_format), getArguments().getString(EXTRA_GAME));
	}

	private String getExtraScene()
	{
		return String.format(this.getString(R.string.selfie_scene_format), getArguments().getString(EXTRA_SCENE));
	}

	private String getExtraImage()
	{
		return getArguments().getString(EXTRA_IMAGE);
	}
	
	
	/**
	 * Kept in a field so the activity holds a strong reference to the target while Picasso loads.
	 * Load failure and placeholder callbacks do nothing.
	 */
	private Target target = new Target()
	{
	    @Override
	    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
	    {
	    	selfiePreview.setBitmap(bitmap);
	    }

	    @Override
	    public void onBitmapFailed(Drawable errorDrawable)
	    {
	    }

	    @Override
	    public void onPrepareLoad(Drawable placeHolderDrawable) 
	    {
	    }
	};
}
