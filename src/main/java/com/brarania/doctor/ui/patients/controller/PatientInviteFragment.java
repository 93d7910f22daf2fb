/*
 * Shows the current doctor's patients grouped by relation state and lets the doctor open a
 * patient's details or confirm a pending one. onCreate asks DoctorManager for the relation lists.
 * The callback folds them into the all list, which the NewPatientAdapter built in onCreateView
 * displays, so the callback relies on that adapter existing. Row events come back from the adapter
 * through patientItemHandler. Code 4 opens the detail screen, and code 3 sends a confirmation
 * whose success updates the shared new-patient counter, the local database and the chat sessions.
 */
package com.brarania.doctor.ui.patients.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.InviteManager;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Invite;
import com.brarania.common.model.InviteAndRecommendation;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Recommendation;
import com.brarania.doctor.ui.adapter.NewPatientAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientInviteFragment extends AbsBaseFragment{

	View view;
	TextView addPatientTxt;
	ProgressBar progressBar;
	ListView listView;
	/**
	 * Built in onCreateView over the all list. Later code refreshes it with notifyDataSetChanged
	 * rather than replacing it.
	 */
	NewPatientAdapter adapter;
	private List<Recommendation> recommendations = new ArrayList<Recommendation>();
	private List<Invite> invites = new ArrayList<Invite>();
	private List<Invite> inviting = new ArrayList<Invite>();
	private List<Invite> inviteSuccess = new ArrayList<Invite>();
	/**
	 * Emptied and used as the starting list for each parseRelation chain. Its result is copied
	 * into all, the list the adapter actually shows.
	 */
	private List<Patient> newPatients = new ArrayList<Patient>();
	private List<Patient> all = new ArrayList<Patient>();
	Doctor doctor;
	private InviteAndRecommendation inviteAndRecommendation;
	private ImageView image_cancel;
	private Recommendation recommendation;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current user must be a Doctor, otherwise the cast throws.
		doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
		
		DoctorManager.getInstance().queryPatientRelationList(new DataHandler() {

			@Override
			public void onData(int code, String reason, Object jsonObject) {
				// Only code 1 is handled. Any other code leaves the displayed list as it was.
				if (code == 1) {
					JSONObject jsonResult = ((JSONObject) jsonObject).optJSONObject("Detail");
					JSONArray finishRelationList = jsonResult.optJSONArray("FinishRelationList");
					JSONArray noRegisterList = jsonResult.optJSONArray("NoRegisterList");
					JSONArray readyAcceptList = jsonResult.optJSONArray("ReadyAcceptList");
					
					// Cleared so that each response starts the chain from an empty list rather
					// than adding to an earlier result.
					newPatients.clear();
					// Each parseRelation call receives the list returned by the previous one.
					// Ready-to-accept entries are handled first, then finished relations, then
					// unregistered ones, each with its own number (1, 2, 0). The 2 is the same
					// status the confirm path sets after a successful confirmation.
					List<Patient> reday = DoctorManager.getInstance().parseRelation(newPatients,readyAcceptList,1,"ReadyAcceptList");
					List<Patient> finish = DoctorManager.getInstance().parseRelation(reday,finishRelationList,2,"FinishRelationList");
					List<Patient> alltemp = DoctorManager.getInstance().parseRelation(finish,noRegisterList,0,"NoRegisterList");
					// Filled in place instead of reassigned, because the adapter holds a reference
					// to this exact list object.
					all.clear();
					all.addAll(alltemp);
					
					adapter.notifyDataSetChanged();
				}
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_patient_invite, container,
				false);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_wait);
		image_cancel = (ImageView) view.findViewById(R.id.image_cancel);
		addPatientTxt = (TextView) view
				.findViewById(R.id.txt_title_add_patient);
		listView = (ListView) view.findViewById(R.id.lstView_patient_invite);

		image_cancel.setOnClickListener(listener);
		addPatientTxt.setOnClickListener(listener);

		progressBar.setVisibility(View.GONE);

		DataHandler patientItemHandler = new DataHandler() {

			@Override
			public void onData(int code, String reason, Object data) {

				
				// The adapter reports code 4 with the tapped Patient, which is passed under the
				// "patient" key to the detail screen.
				if (code == 4) {
					Patient patient = (Patient) data;
					 
					 Bundle bundle = new Bundle();
					 bundle.putSerializable("patient", patient);
					 performGoAction("gotoPatientDetail", bundle);

				} else if(code == 3){
					// Declared final so that the inner confirmation callback can update this same
					// Patient object.
					final Patient patient = (Patient) data;
					DoctorManager.getInstance().doctorConfirm(patient.getPatientId(), new DataHandler(){

						@Override
						public void onData(int code, String reason,
								Object data) {
							
							if(code == 1){
								
								try {

									// Lowers the shared new-patient count by one, for example from
									// 3 to 2. PatientListFragment reads this count for its tab
									// badge.
									int count = AppContext.getAppContext().newPatient;
									AppContext.getAppContext().newPatient = --count;
									
									Toast.makeText(getActivity(), getString(R.string.confirm_success), Toast.LENGTH_SHORT).show();
									
									
									// The status is set before saving, so both the database copy
									// and the object in all carry 2.
									patient.setStatus(2);
									patient.setStatus(2);
									DoctorManager.getInstance().savePatient2DB(patient);
									
									// Creates a chat session between the doctor and the patient
									// (or fetches the existing one), keyed by the doctor id parsed
									// as a Long.
									ChatManager.getInstance().getOrCreateChatSession(Long.valueOf(doctor.getDoctorId()), patient.getUserInfo());
									
									
									// The Patient changed here is the same object held in all, so
									// this refresh shows its new status without reloading the
									// list.
									adapter.notifyDataSetChanged();
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
		};

	
			// The adapter shows the all list and sends row events to patientItemHandler.
			adapter = new NewPatientAdapter(this.getActivity(), all, patientItemHandler);
	
		listView.setAdapter(adapter);
		return view;
	}

	void loadInvited() {
		InviteManager.getInstance().getNewInvitesAndRecommendation(getActivity(),
				doctor.getDoctorId());
	}

	private void setNewInvitePatientHandle() {
		Handler h = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();

				switch (msg.what) {

				case 603:
					progressBar.setVisibility(View.GONE);
					boolean getInviteListSuccess = data
							.getBoolean(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS);
					if (getInviteListSuccess) {
						InviteAndRecommendation inviteAndRecommendation = InviteManager.getInstance()
								.getInviteListAndRecommendationFromCache(
										getActivity(),
										doctor.getUserInfo().getUserId());
						if (inviteAndRecommendation != null) {
							if (inviteAndRecommendation.getInviteList() != null) {
								invites = inviteAndRecommendation
										.getInviteList();
								parseInvites();
							}
							
						}
						

					}
					adapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			}

		};
		AppContext.getInstance().setNewInviteListHandle(h);
	}

	/**
	 * Shared by the cancel icon and the add-patient title and dispatched by view id. Cancel goes
	 * back, and add opens the add-patient screen.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.image_cancel:
				performBack();
				break;

			case R.id.txt_title_add_patient:
				performGoAction("gotoAddPatient", null);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Rebuilds both buckets from invites. Status 1 goes to inviting, status 2 goes to
	 * inviteSuccess, and any other status is dropped.
	 */
	private void parseInvites() {
		this.inviting.clear();
		this.inviteSuccess.clear();

		for (Invite invite : invites) {
			if (invite.getStatus() == 1L) {
				this.inviting.add(invite);
			} else if (invite.getStatus() == 2L) {
				this.inviteSuccess.add(invite);
			}
		}
	}
	

	DataHandler patientInfoDataHandler = new DataHandler() {

		@Override
		public void onData(int code, String reason, Object data) {

			if (code == 1) {
				Patient patient = (Patient) data;
				Bundle bundle = new Bundle();
				bundle.putSerializable("patient", patient);
				performGoAction("gotoPatientDetail", bundle);

			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						223, code);
			}
		}

	};
	

	DataHandler receiveDataHandler = new DataHandler() {
		@Override
		public void onData(int code, String reason, Object data) {

			if (code == 1) {
				
				recommendations.remove(recommendation);

				Invite newAccept = new Invite();
				newAccept.setPatient(recommendation.getPatient());
				newAccept.setStatus(2L);

				inviteSuccess.add(0, newAccept);

				adapter.notifyDataSetChanged();

			} else if (code == 25) {
				
				recommendations.remove(recommendation);

				adapter.notifyDataSetChanged();

			} else {
				HttpResponseManager.getInstance().handleError(getActivity(),
						266, code);
			}
		}

	};
}
