/*
 * Shows one bitmap passed in the arguments, with the image name as the header title, and tapping
 * the image asks the listener to close the fragment. createFragment builds the instance, because
 * both the bitmap and the name must be in the arguments bundle that the lifecycle methods read.
 */
package jp.synotia.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SquareImageFragment extends SquareFragmentBase {
	private static final String KEY_IMAGE = "image";
	private static final String KEY_NAME = "name";

	private ImageView mImageView = null;

	/**
	 * Both values go into the arguments bundle, so they are available again when the fragment is
	 * re-created.
	 */
	public static SquareImageFragment createFragment(String imageName, Bitmap bitmap) {
		Bundle args = new Bundle();
		args.putParcelable(KEY_IMAGE, bitmap);
		args.putString(KEY_NAME, imageName);

		SquareImageFragment imgFragment = new SquareImageFragment();
		imgFragment.setArguments(args);
		return imgFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.jp_synotia_sdk_fragment_image, container, false);
		// The view is looked up here so that onActivityCreated can set the bitmap and click
		// listener on mImageView.
		mImageView = (ImageView) v.findViewById(R.id.jp_synotia_sdk_imageView);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mImageView.setImageBitmap((Bitmap) getArguments().getParcelable(KEY_IMAGE));
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap anywhere on the image closes the fragment; there is no other control.
				getListener().requestCloseFragment(SquareImageFragment.this);
			}
		});
	}

	@Override
	public int getMenuType() {
		return MENU_TYPE_INVISIBLE;
	}

	@Override
	public int getScene() {
		return SquareManager.SCENE_FRIEND;
	}

	@Override
	public int getHeaderLeftMode() {
		return HEADERLEFT_TYPE_BACK;
	}

	/**
	 * No title resource is given; the title text comes from getTitleString, which returns the
	 * image name from the arguments.
	 */
	@Override
	public int getTitleResourceId() {
		return 0;
	}

	@Override
	public String getTitleString() {
		return getArguments().getString(KEY_NAME);
	}
}
