package de.velvario.app.gui.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText with a clear button at its right end, shown while it has focus and text. Listeners
 * hear of focus changes and clearing through their own interface, so a caller's
 * OnFocusChangeListener stays free.
 */
public class ClearableEditText extends EditText {

	public interface Listener {
		void onFocusChanged(boolean hasFocus);

		void didClearText();
	}

	private final List<Listener> mListeners = new ArrayList<Listener>();
	private final Drawable mClearButton;

	public ClearableEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mClearButton = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The button is as high as a line of text.
		final int size = getLineHeight();
		mClearButton.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count,
					final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before,
					final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				updateClearButton();
			}
		});
	}

	public void addListener(final Listener listener) {
		mListeners.add(listener);
	}

	/**
	 * A touch that ends on the shown clear button empties the field and tells the listeners.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The identity check only lets a tap clear while the button is shown. The tap must land
		// within the right compound padding, which holds the button.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& getCompoundDrawables()[2] == mClearButton
				&& event.getX() >= getWidth() - getCompoundPaddingRight()) {
			// setText fires afterTextChanged, which hides the button again.
			setText("");
			for (final Listener listener : mListeners) {
				listener.didClearText();
			}
		}
		// The event still goes to EditText, so focus and cursor handling keep working.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(final boolean focused, final int direction,
			final Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// The TextWatcher only reacts to text, so gaining or losing focus must update the button
		// here.
		updateClearButton();
		for (final Listener listener : mListeners) {
			listener.onFocusChanged(focused);
		}
	}

	private void updateClearButton() {
		final Drawable[] drawables = getCompoundDrawables();
		// Only the right slot changes; the other compound drawables are kept.
		setCompoundDrawables(drawables[0], drawables[1],
				isFocused() && length() > 0 ? mClearButton : null, drawables[3]);
	}

}
