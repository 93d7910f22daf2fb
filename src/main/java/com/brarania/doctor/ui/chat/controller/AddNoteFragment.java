/*
 * Lets a doctor write a note about one patient. The patient comes from the fragment arguments, and
 * emoji are filtered from the input. Finish submits through NoteManager, with addNoteHandler
 * receiving the result. Back leaves at once when the input is empty, and otherwise asks through a
 * popup whether to discard or save.
 */
package com.brarania.doctor.ui.chat.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.EmojiFilter;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.NoteManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.KeyBoardUtil;

/**
 * 添加笔记
 */
public class AddNoteFragment extends AbsBaseFragment {


    private View view;

    private EditText inputEdt;
    private TextView finishTxt;

    private Patient patient;
    private Doctor doctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments holding a Serializable "patient". Null
        // arguments throw here, and a missing patient fails later in addNote.
        patient = (Patient) getArguments().getSerializable("patient");
        // The current user must be a Doctor, or this cast throws.
        doctor = (Doctor) AppContext.getAppContext().getCurrentUser();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view must be set before init runs, because init looks up its widgets from it.
        view = inflater.inflate(R.layout.fragment_add_note, container, false);
        init();
        return view;
    }

    void init() {
        ImageView cancel = (ImageView) view.findViewById(R.id.imgView_title_back);
        finishTxt = (TextView) view.findViewById(R.id.txt_title_finish);
        inputEdt = (EditText) view.findViewById(R.id.edt_add_note);
        // setFilters replaces any filters declared on the EditText, such as a maxLength, leaving
        // only the emoji filter.
        inputEdt.setFilters(new InputFilter[]{new EmojiFilter()});

        finishTxt.setOnClickListener(listener);
        cancel.setOnClickListener(listener);

    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden before either button's action, including before the popup
            // shows.
            KeyBoardUtil.hide(getActivity());
            switch (v.getId()) {
                case R.id.imgView_title_back:
                    // Empty input has nothing to lose, so back needs no confirmation.
                    if (inputEdt.getText() == null || inputEdt.getText().toString().equals("")) {
                        performBack();
                    } else {
                        final CommonPopUpWindow tipPopWindow = new CommonPopUpWindow(getActivity(), R.layout.dialog_edit_tip);
                        tipPopWindow.registerDismissClick(R.id.layout_bg);
                        // Cancel discards the text and goes back. Save only submits, and leaving
                        // then depends on the handler's success branch.
                        tipPopWindow.registerClick(R.id.btn_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipPopWindow.dismiss();
                                performBack();
                            }
                        });
                        tipPopWindow.registerClick(R.id.btn_save, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipPopWindow.dismiss();
                                addNote();
                            }
                        });
                    }
                    break;
                case R.id.txt_title_finish:
                    addNote();
                    break;
            }
        }
    };


    /**
     * 添加笔记**/
    void addNote() {
        // Only an exactly empty string is rejected; text made only of spaces is still submitted.
        if (!inputEdt.getText().toString().equals("")) {
            NoteManager.getInstance().addNote(getActivity(), patient.getPatientId(), inputEdt.getText().toString(), 3, addNoteHandler);
        } else {
            Toast.makeText(getActivity(), getString(R.string.note_cannot_null), Toast.LENGTH_SHORT).show();
        }

    }

    DataHandler addNoteHandler = new DataHandler() {
        @Override
        public void onData(int state, String msg, Object obj) {
            // State 1 is success: a toast shows and the screen goes back.
            if (state == 1) {
                Toast.makeText(getActivity(), getString(R.string.note_add_success), Toast.LENGTH_SHORT).show();
                performBack();
            } else {
                // Any other state goes to the shared error handler along with the code 232.
                HttpResponseManager.getInstance().handleError(getActivity(),232,state);
            }
        }
    };

}
