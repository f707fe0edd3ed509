/*
 * Wires the dial-pad views. Digit buttons append the character from their tag; the delete button
 * or area removes the last character, and a long press clears everything. Every edit keeps three
 * things in step: the EditText, the DialDisplayManager match query and PhoneDataManager's call
 * number. The text size is 30 while a number is present and 18 when empty.
 */
package com.jalviro.data;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.jalviro.R;

public class DialNumber {
	private EditText callNumber;
	private ImageButton delButton;

	/**
	 * The delete area's touch handlers only toggle delButton's selected state. On release, one
	 * character is also deleted.
	 */
	private void touchDown() {
		delButton.setSelected(true);
	}

	private void touchCancel() {
		delButton.setSelected(false);
	}

	private void touchUp() {
		delButton.setSelected(true);
		delCharacterFromCallNumber();
	}

	public DialNumber(ViewGroup view) {
		callNumber = (EditText) view.findViewById(R.id.callNumberView);
		// Restores the number stored in PhoneDataManager; resetCallNumber writes the field back
		// there.
		callNumber.setText(PhoneDataManager.sharedManager().callNumber);
		setDelCharacterListener(view);
		setLayoutListener(view);
		View.OnClickListener listener = createDigitListener();
		((ImageButton) view.findViewById(R.id.btnDigit0))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit1))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit2))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit3))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit4))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit5))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit6))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit7))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit8))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigit9))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigitSharp))
				.setOnClickListener(listener);
		((ImageButton) view.findViewById(R.id.btnDigitStar))
				.setOnClickListener(listener);
	}
	
	private View.OnClickListener createDigitListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Each digit button's tag holds its character, and only the first character is
				// used. '*' and '#' are ignored unless the matching CallManager flag is on.
				String tag = (String) v.getTag();
				if (tag != null && tag.length() != 0) {
					if (!tag.equals("*") || CallManager.ENABLE_STAR_KEY) {
						if (!tag.equals("#") || CallManager.ENABLE_SHARP_KEY) {
							addCharacterToCallNumber(tag.charAt(0));
						}	
					}									
				}
			}
		};
	}

	private void setLayoutListener(ViewGroup view) {
		View layout = view.findViewById(R.id.layoutDelNumber);
		if (layout != null) {
			layout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchDown();
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						touchCancel();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						touchUp();
					}
					// Returning false leaves the view's own touch handling running, which the
					// long-click clear below depends on.
					return false;
				}
			});
			layout.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					clear();
					return false;
				}
			});
		}
	}

	private void setDelCharacterListener(ViewGroup view) {
		delButton = (ImageButton) view.findViewById(R.id.btnDeleteCallNumber);
		if (delButton != null) {
			delButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					delCharacterFromCallNumber();
				}
			});
			delButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					clear();
					return false;
				}
			});
		}
	}

	private boolean isCallNumberEmpty() {
		if (callNumber != null) {
			String text = callNumber.getText().toString();
			return text == null || text.length() == 0;
		}
		return false;
	}

	private void addCharacterToCallNumber(char character) {
		if (callNumber != null) {
			if (isCallNumberEmpty()) {
				// The first character switches from the empty-state size 18 to 30.
				callNumber.setTextSize(30);
			}
			String text = callNumber.getText().toString();
			text += character;
			callNumber.setText(text);
			// Only the new character goes to the matcher, which keeps its masks incrementally, so
			// its state must mirror every single edit.
			DialDisplayManager.sharedManager().dialInput(""+character);
			PhoneDataManager.sharedManager().setCallNumber(text);
		}
	}

	private void delCharacterFromCallNumber() {
		if (callNumber != null && !isCallNumberEmpty()) {
			String text = callNumber.getText().toString();
			// Safe because the guard above ensures at least one character.
			text = text.substring(0, text.length() - 1);
			callNumber.setText(text);
			// Drops the matcher's last mask to mirror the removed character.
			DialDisplayManager.sharedManager().removeLast();
			if (isCallNumberEmpty()) {
				callNumber.setTextSize(18);
				// Once empty, the matcher is fully reset and the match list set to null, so the
				// display falls back to the menu.
				DialDisplayManager.sharedManager().clear();
			}
			PhoneDataManager.sharedManager().setCallNumber(text);
		}
	}
	
	public void clear() {
		callNumber.setText("");
		callNumber.setTextSize(18);
		PhoneDataManager.sharedManager().setCallNumber("");
		DialDisplayManager.sharedManager().clear();
	}

	/**
	 * Replaces the whole number by resetting the matcher and feeding it the full text at once.
	 * Text size and PhoneDataManager are not touched here.
	 */
	public void setCallNumber(String text) {		
		callNumber.setText(text);
		DialDisplayManager.sharedManager().clear();
		DialDisplayManager.sharedManager().dialInput(text);
	}
	
	public void resetCallNumber() {
		PhoneDataManager.sharedManager().callNumber = callNumber.getText().toString();
	}
}
