/*
 * Lists the notes of the patient passed in the arguments, for the signed-in doctor. init wires the
 * buttons and builds the adapter over notList, then requests the notes; the reply refills that
 * same list and notifies the adapter. Tapping a note of type 5 opens a photo display, and any
 * other type opens the note editor, whose returned content is written back into the tapped entry.
 * slideListener tracks the one row slid open and shrinks the previous row when another slides.
 */
package com.brarania.doctor.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.NoteManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Note;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.ListViewCompat;
import com.brarania.common.util.SlideView;
import com.brarania.doctor.ui.adapter.NotesAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoteListFragment extends AbsBaseFragment {
	private View view;

	private TextView noteTip;
	private ProgressBar progressBar;
	private ListViewCompat noteListView;
	private NotesAdapter notesAdapter;
	/**
	 * The adapter holds this same list object; it is only cleared and refilled, never reassigned,
	 * so the adapter always sees the current notes.
	 */
	private List<Note> notList = new ArrayList<>();
	private Doctor doctor;
	private Patient patient;
	/**
	 * Last row reported open by slideListener; while it is scrolled away from 0, taps on items are
	 * ignored.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView backImg, addImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the shared ImageLoader with a default configuration each time the fragment
		// is created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		patient = (Patient) getArguments().getSerializable("patient");
		doctor = (Doctor) AppContext.getAppContext().getCurrentUser();

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_notes, container, false);
		init();
		return view;
	}

	void init() {

		noteTip = (TextView) view.findViewById(R.id.txt_note_tip);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_wait);
		backImg = (ImageView) view.findViewById(R.id.imgView_title_back);
		noteListView = (ListViewCompat) view.findViewById(R.id.lstView_notes);
		addImg = (ImageView) view.findViewById(R.id.imgView_title_add);
		addImg.setOnClickListener(listener);
		backImg.setOnClickListener(listener);

		setNotesAdapter();

		// The request starts after the adapter exists, so the reply can fill the list it shows.
		NoteManager.getInstance().getNoteList(getActivity(), patient,
				noteListDataHandler);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.imgView_title_back:
				performBack();
				break;
			case R.id.imgView_title_add:
				Bundle bundle = new Bundle();
				bundle.putSerializable("patient", patient);
				performGoAction("gotoAddNote", bundle);
				break;
			default:
				break;
			}

		}
	};

	DataHandler noteListDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String error, Object result) {

			// A successful reply that is null or empty shows the tip and leaves earlier contents
			// in place; a non-empty one replaces the whole list.
			if (code == 1) {

				if (result == null || ((List<Note>) result).size() == 0) {
					progressBar.setVisibility(View.GONE);
					noteTip.setVisibility(View.VISIBLE);
				} else {
					notList.clear();
					notList.addAll((List<Note>) result);
					notesAdapter.notifyDataSetChanged();
				}

			} else {
				// Failed replies go to the shared error handler with 266.
				HttpResponseManager.getInstance().handleError(getActivity(), 266, code);
			}

		}
	};

	void setNotesAdapter() {

		// The list is shown and the progress bar hidden before any data arrives; the tip view is
		// also handed to the adapter.
		noteListView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		notesAdapter = new NotesAdapter(getActivity(), notList, imageLoader,
				slideListener, doctor.getDoctorId(), noteTip);
		notesAdapter.setPatient(patient);
		noteListView.setAdapter(notesAdapter);

		noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {

				// Each Note carries the SlideView of its row; a tap acts only when it is not a
				// move, close() returns true, the row is scrolled to 0, and any last-open row is
				// also back at 0.
				SlideView slideView = notList.get(i).slideView;
				if (!slideView.ismIsMoveClick()) {
					if (slideView.close()
							&& slideView.getScrollX() == 0
							&& (mLastSlideViewWithStatusOn == null || mLastSlideViewWithStatusOn
									.getScrollX() == 0)) {
						// When the long-click delete pop-up is flagged as shown, the tap only
						// hides it and clears the flag.
						if (isPopWindowShow) {
							CommonPopUpWindow.hideLongclickDeletePopView();
							isPopWindowShow = false;
						} else {

							Note note = notList.get(i);

							if (note.getType() == 5) {
								Bundle bundle = new Bundle();
								bundle.putString("objectId", note.getContent());
								performGoAction("gotoPhotoDisplay", bundle);
							} else {
								Bundle bundle = new Bundle();
								bundle.putSerializable("note",
										(Serializable) notList.get(i));
								
								// The callback captures position i, so the list must not be
								// reloaded between opening the editor and its result.
								performGoAction("gotoEditNote", bundle, new ReturnResult() {
									
									@Override
									public void onResult(int resultCode, Bundle resultData) {
										Note note = (Note) resultData.getSerializable("note");
										notList.get(i).setContent(note.getContent());
										
										notesAdapter.notifyDataSetChanged();
									}
								});
								
							}
						}
					}
				}
			}
		});

	}

	SlideView.OnSlideListener slideListener = new SlideView.OnSlideListener() {
		@Override
		public void onSlide(View view, int status) {
			// Sliding a different row shrinks the one recorded as open, so at most one row stays
			// slid open.
			if (mLastSlideViewWithStatusOn != null
					&& mLastSlideViewWithStatusOn != view) {
				mLastSlideViewWithStatusOn.shrink();
			}

			// 2: slide opened
			if (status == 2) {
				mLastSlideViewWithStatusOn = (SlideView) view;
			}
		}
	};
	private PopupWindow popWindow;
	/**
	 * Starts false; while true, the next item tap only hides the delete pop-up.
	 */
	private Boolean isPopWindowShow = false;
}
