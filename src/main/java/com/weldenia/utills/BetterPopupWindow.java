package com.weldenia.utills;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup anchored to a view. Subclasses build their content in onCreate by calling
 * setContentView; a tap outside the popup dismisses it.
 */
public abstract class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(new ColorDrawable(0));
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	/** Shows the popup under the anchor, moved by the given offsets in pixels. */
	public void showLikePopDownMenu(int xOffset, int yOffset) {
		onCreate();
		window.showAsDropDown(anchor, xOffset, yOffset);
	}

	public void dismiss() {
		window.dismiss();
	}
}
