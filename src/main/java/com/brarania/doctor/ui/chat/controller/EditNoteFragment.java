/*
 * Edits the text of one note passed in the arguments under "note". Notes of type 4 are read-only:
 * back just returns and finish only shows a toast. For other notes, back with unchanged text
 * returns at once, while changed text opens a pop-up to discard or save. Saving sends the new text
 * through NoteManager. On reply code 1 the fragment returns a bundle holding a new Note that
 * carries only the edited content.
 */
package com.brarania.doctor.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.NoteManager;
import com.brarania.common.model.Note;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;

public class EditNoteFragment extends AbsBaseFragment {

	private View view;
	private TextView cancelTxt;
	private TextView finishTxt;
	private EditText inputEdt;
	/**
	 * Set in onCreate from getArguments(), which must not be null.
	 */
	private Note note;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		note = (Note) getArguments().getSerializable("note");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_edit_note, container, false);
		init();

		return view;
	}

	void init() {
		finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
		inputEdt = (EditText) view.findViewById(R.id.edt_edit_note);

		// Only a type 4 note with a chat message of type 1 shows the message content; all other
		// cases, including type 4 without a chat message, show the note's own content.
		if (note.getChatMessage() != null && note.getType() == 4
				&& note.getChatMessage().getMessageType() == 1) {
			inputEdt.setText(note.getChatMessage().getContent());
		} else {
			inputEdt.setText(note.getContent());
		}

		ImageView cancel = (ImageView) view
				.findViewById(R.id.imgView_title_back);
		cancel.setOnClickListener(listener);
		finishTxt.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The keyboard is hidden before either button is handled.
			KeyBoardUtil.hide(getActivity());
			switch (view.getId()) {
			case R.id.imgView_title_back:
				if (note.getType() == 4) {
					performBack();
				} else {
					// Compares the field with the stored content, so editing text and typing it
					// back counts as unchanged and leaves at once.
					if (inputEdt.getText() == null
							|| inputEdt.getText().toString()
									.equals(note.getContent())) {
						performBack();
					} else {
						// The pop-up registers its background as a dismiss area; cancel dismisses
						// and leaves without saving, and save dismisses and runs updateNote.
						final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(
								getActivity(), R.layout.dialog_edit_tip);
						tipPopWindow.registerDismissClick(R.id.layout_bg);
						tipPopWindow.registerClick(R.id.btn_cancel,
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										tipPopWindow.dismiss();
										performBack();
									}
								});
						tipPopWindow.registerClick(R.id.btn_save,
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										tipPopWindow.dismiss();
										updateNote();
									}
								});
					}
				}

				break;

			case R.id.txt_title_finish:
				updateNote();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Reached from the finish button and the pop-up's save button; type 4 notes are refused with a
	 * toast.
	 */
	private void updateNote() {
		if (note.getType() == 4) {
			Toast.makeText(getActivity(),
					getString(R.string.note_chat_no_modify), Toast.LENGTH_SHORT)
					.show();
		} else {
			finshEditNote();
		}
	}

	void finshEditNote() {

		// Only the exact empty string is rejected; whitespace-only text is sent as is.
		if (!inputEdt.getText().toString().equals("")) {
			NoteManager.getInstance().updateNote(getActivity(),
					note.getNoteId(), inputEdt.getText().toString(),
					upDateNoteHandler);
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.note_cannot_null), Toast.LENGTH_SHORT)
					.show();
		}

	}

	DataHandler upDateNoteHandler = new DataHandler() {
		@Override
		public void onData(int code, String error, Object result) {
			if (getActivity() == null) {
				return;
			}

			// Code 1 is success; the returned Note has only its content set, which the calling
			// list copies into its own entry.
			if (code == 1) {

				Toast.makeText(getActivity(),
						getString(R.string.note_edit_success),
						Toast.LENGTH_SHORT).show();

				Bundle data = new Bundle();
				Note noteUpdate = new Note();
				noteUpdate.setContent(inputEdt.getText().toString());
				data.putSerializable("note", noteUpdate);
				performBack(data);

			} else {
				// Any other code goes to the shared error handler with 234.
				HttpResponseManager.getInstance().handleError(getActivity(),
						234, code);
			}

		}
	};

}
