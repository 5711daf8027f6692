package de.velvario.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** View look-ups the job tests share. */
final class TestViews {

	private TestViews() {
	}

	/** The first direct child of the group that has the type. */
	static <T extends View> T child(ViewGroup group, Class<T> type) {
		// Direct children only, first match in child order; throws instead of giving null.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) {
				return type.cast(group.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The first TextView in the tree that shows the text, or null. */
	static View findByText(View view, String text) {
		// Whole text must match; depth-first, a parent before its children, children in order.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findByText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
