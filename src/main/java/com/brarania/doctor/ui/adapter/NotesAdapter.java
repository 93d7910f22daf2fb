/*
 * Lists notes as swipeable rows: each item_notes layout is wrapped in a SlideView that gets the
 * shared slide listener. Each note keeps a reference to the SlideView currently showing it, and
 * that view is reset closed on every bind. Types 3 and 4 show the content as text, and type 5
 * treats the content as an image URL loaded through ImageLoaderUtil. Tapping either side holder
 * asks NoteManager to delete the note. On success the note is removed from the list by id, the
 * adapter refreshes, and the given noteTip view is shown once the list is empty; on failure the
 * status goes to HttpResponseManager.
 */
package com.brarania.doctor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.NoteManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Note;
import com.brarania.common.model.Patient;
import com.brarania.common.ui.common.CircularImage;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.util.DateUtil;
import com.brarania.common.util.SlideView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotesAdapter extends BaseAdapter {
    List<Note> list;
    Context context;
    ImageLoader imageLoader;
    Patient patient;
    private SlideView.OnSlideListener slideListener;
    private TextView noteTip;
    private String doctorId;
    /**
     * Built once for all rows: images are cached in memory and on disk, decoded at a power-of-two
     * sample size, oriented by EXIF data, and shown over a default background while loading.
     */
    DisplayImageOptions displayImgOptions;

    public NotesAdapter(Context context, List<Note> list,
                        ImageLoader imageLoader, SlideView.OnSlideListener slideListener, String doctorId, TextView noteTip) {
        this.context = context;
        this.list = list;
        this.imageLoader = imageLoader;
        this.slideListener = slideListener;
        this.noteTip = noteTip;
        this.doctorId = doctorId;
        displayImgOptions = new DisplayImageOptions.Builder()
                .considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnLoading(R.drawable.chat_bg_default).build();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Recycled views come from this method, so they are SlideViews and the cast holds.
        SlideView slideView = (SlideView) view;
        ViewHodler hodler;
        if (slideView == null) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_notes, null);
            slideView = new SlideView(context);
            slideView.setContentView(itemView);
            hodler = new ViewHodler(slideView);
            slideView.setOnSlideListener(slideListener);
            // The holder is set on both the SlideView and its content view so either can supply
            // it; the recycle path reads it from the SlideView.
            slideView.setTag(hodler);
            itemView.setTag(hodler);
        } else {
            hodler = (ViewHodler) view.getTag();
        }
        final Note note = list.get(position);
        // The note keeps its current row so slide state can be reached from the data, and reset
        // closes any slide left open on a recycled row.
        note.slideView = slideView;
        note.slideView.reset();
        Date data = note.getCreateTime();
        hodler.name.setText(DateUtil.formatNoteDateTime(data));
        // New Click objects are made on every bind so the captured position matches the note this
        // row now shows.
        hodler.leftHolder.setOnClickListener(new Click(position));
        hodler.rightHolder.setOnClickListener(new Click(position));
        Logger.getLogger("Note").info("时间:" + data);
        // Types other than 3, 4 and 5 leave the photo and content visibility as the recycled row
        // had them.
        switch (note.getType()) {
            case 3:
                final Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                hodler.photo.setVisibility(View.GONE);
                hodler.content.setVisibility(View.VISIBLE);
                hodler.content.setText(note.getContent());
                break;
            case 4:
                hodler.content.setVisibility(View.GONE);
                hodler.photo.setVisibility(View.GONE);
                hodler.content.setVisibility(View.VISIBLE);
                hodler.content.setText(note.getContent());
                break;
            case 5:
                // INVISIBLE keeps the text's space in the layout while the image is shown.
                hodler.content.setVisibility(View.INVISIBLE);
                String url = note.getContent();
                // A null or empty URL does not make the photo visible, but the load call below is
                // still made with it.
                if (url != null && !url.equals("")) {
                    hodler.photo.setVisibility(View.VISIBLE);
                }
                ImageLoaderUtil.getInstance().loadImage(imageLoader, url,
                        hodler.photo, displayImgOptions);
                break;
        }
        return slideView;
    }


    class ViewHodler {
        TextView name;
        RelativeLayout leftHolder;
        RelativeLayout rightHolder;
        ImageView photo;
        CircularImage headerImg;
        TextView content;

        /**
         * Looks the views up through the SlideView, which holds the inflated item as its content.
         */
        public ViewHodler(SlideView slideView) {
            headerImg = (CircularImage) slideView
                    .findViewById(R.id.imgView_header);
            photo = (ImageView) slideView.findViewById(R.id.img_photo);
            name = (TextView) slideView.findViewById(R.id.name);
            content = (TextView) slideView.findViewById(R.id.content);
            leftHolder = (RelativeLayout) slideView
                    .findViewById(R.id.left_holder);
            rightHolder = (RelativeLayout) slideView
                    .findViewById(R.id.right_holder);
        }
    }


    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    /**
     * Holds a row position and, on click, reads whichever note is at that position at that moment
     * and asks the server to delete it for doctorId.
     */
    public class Click implements View.OnClickListener {
        private int position;

        public Click(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final Note note = list.get(position);
            NoteManager.getInstance().deleteNote(context, note.getNoteId(), doctorId, new DataHandler<JSONObject>() {
                @Override
                public void onData(int status, String msg, JSONObject obj) {
                    if (status == 1) {  //删除成功
                        // Removal uses the id of the note captured at click time, so a list refilled
                        // meanwhile still loses that note. notifyDataSetChanged rebinds the visible
                        // rows, so their Click instances get updated indices.
                        for (int i = 0; i < list.size(); i++) {
                            if (note.getNoteId().equals(list.get(i).getNoteId())) {
                                list.remove(i);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                        if (list.size() == 0) {
                            noteTip.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any status other than 1 is passed to HttpResponseManager with the
                        // returned status code, and the list is left unchanged.
                        HttpResponseManager.getInstance().handleError(context, 235, status);
                    }
                }
            });
        }
    }
}
