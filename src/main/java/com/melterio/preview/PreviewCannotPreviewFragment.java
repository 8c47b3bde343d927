/*
 * Shows a placeholder page for a file that cannot be previewed. One boolean, passed through
 * newInstance's argument bundle, chooses between the too-large image and text and the generic
 * ones.
 */
package com.melterio.preview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kp.vbox.R;

public class PreviewCannotPreviewFragment extends Fragment {

	private static final String CAN_NOT_PREVIEW_DUE_TO_SIZE = "canNotPreviewDueToSize";
	private boolean mCanNotPreviewDueToSize;

	/**
	 * Puts the flag in the arguments bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static PreviewCannotPreviewFragment newInstance(boolean canNotPreviewDueToSize) {
		PreviewCannotPreviewFragment fragment = new PreviewCannotPreviewFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean(CAN_NOT_PREVIEW_DUE_TO_SIZE, canNotPreviewDueToSize);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to false if the argument is absent, which selects the generic variant.
		mCanNotPreviewDueToSize = getArguments().getBoolean(CAN_NOT_PREVIEW_DUE_TO_SIZE, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.preview_can_not_preview, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.previewCannotPreviewImage);
		// true selects too_big_preview with previewCannotPreviewTooLarge; false selects no_preview
		// with previewCannotPreview.
		int image = (mCanNotPreviewDueToSize) ? R.drawable.too_big_preview : R.drawable.no_preview;
		imageView.setImageResource(image);

		TextView textView = (TextView) view.findViewById(R.id.previewCannotPreviewText);

		textView.setText((mCanNotPreviewDueToSize) ? getString(R.string.previewCannotPreviewTooLarge) : getString(R.string.previewCannotPreview));
		return view;
	}
}
