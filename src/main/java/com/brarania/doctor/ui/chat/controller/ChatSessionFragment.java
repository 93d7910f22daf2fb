package com.brarania.doctor.ui.chat.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.NoticeManager;
import com.brarania.common.business.banner.GetArticleListAciton;
import com.brarania.common.business.chat.ChatDAO;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.FocuseImage;
import com.brarania.common.model.Notice;
import com.brarania.common.ui.adapter.HomeViewPagerAdapter;
import com.brarania.common.ui.common.WebViewActivity;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.DateUtil;
import com.brarania.common.util.LoopViewFlipper;
import com.brarania.common.util.MyViewPager;
import com.brarania.common.util.PullToRefreshView;
import com.brarania.doctor.ui.adapter.ChatSessionAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatSessionFragment extends AbsBaseFragment
        implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

    private AudioManager audioManager;
    private Vibrator vibrator;

    private PopupWindow popWindow;

    private LoopViewFlipper headViewFlipper;

    private View view;


    private ListView chatSessionListView;

    private List<ChatSession> chatSessionList = new ArrayList<>();

    private ChatSessionAdapter chatSessionAdapter;

    private PopupWindow setPopWindow = new PopupWindow();

    private ImageView addImg;

    DataHandler<List<FocuseImage>> dataHandler = new DataHandler<List<FocuseImage>>() {
        @Override
        public void onData(int tag, String data, List<FocuseImage> foucseList) {
            // The banner is rebuilt before bannerList is replaced.
            handleBannerView(foucseList);
            bannerList = foucseList;
        }
    };

    DataHandler getNoticeDataHandler = new DataHandler<Object>() {
        @Override
        public void onData(int tag, String data, Object object) {
            // Only tag 1 is handled. A null result blanks the notice header.
            if (tag == 1) {
                if (object != null) {
                    notices = (List) object;
                    Notice n = notices.get(0);
                    setHeaderView(n);
                } else {
                    setHeaderView(null);
                }
            }
        }
    };

    private List<Notice> notices;


    private MyViewPager headViewPager;
    private List<FocuseImage> bannerList;
    private LinearLayout group;
    private View headView;
    private View headerView;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        logger.debug("[chatting] onCreate");


        // Both services are fetched once here for setRingType.
        this.audioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_banner_default)//在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.drawable.ic_banner_default)//image连接地址为空时
                .showImageOnFail(R.drawable.ic_banner_default)//image加载失败
                .cacheInMemory(true)//加载图片时会在内存中加载缓存
                .cacheOnDisc(true)//加载图片时会在磁盘中加载缓存
                .build();
        // Banners and new patients are requested once per fragment creation, not on resume. The
        // next line requires the current user to be a Doctor and not null.
        getHomeFocuses();
        Doctor doctor = (Doctor) AppContext.getInstance().getCurrentUser();
        DoctorManager.getInstance().getNewPatients(AppContext.getAppContext(), doctor.getDoctorId(), 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat_session, container, false);
        headerView = inflater.inflate(R.layout.item_chat_session_notice, null);
        logger.debug("[chatting] onCreateView");

        String pkg = getActivity().getPackageName();
        // Order matters here. init finds the list view and adds both headers, which addNotice and
        // setChatSession depend on. headerView is inflated above, before init uses it.
        init();
        setChatsessionNewPatientHandler();
        addNotice();
        setChatSession();
        return view;
    }

    private void setChatsessionNewPatientHandler() {
        logger.debug("[chatting] setChatsessionNewPatientHandler");

        Handler newPatientHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case 605:
                        setChatSession();
                        break;

                    default:
                        break;
                }
            }
        };

        // The new-patient handler is registered in AppContext, where message 605 reloads the
        // session list from ChatManager.
        AppContext.getInstance().setChatsessionNewPatientHandler(newPatientHandler);
    }

    void init() {
        logger.debug("[chatting] init");
        addImg = (ImageView) view.findViewById(R.id.imgView_title_add);
        chatSessionListView = (ListView) view.findViewById(R.id.lstView_chat_session);

        headView = LayoutInflater.from(getActivity()).inflate(R.layout.head_view, null);
        headViewPager = (MyViewPager) headView.findViewById(R.id.viewPager);
        ViewGroup.LayoutParams lp = headViewPager.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The banner height is 9/16 of the screen width, using integer division. A width of 1080
        // px gives 607 px.
        lp.height = dm.widthPixels * 9 / 16;
        headViewPager.setLayoutParams(lp);
        List<FocuseImage> list = new ArrayList<>();
        initViewPager(list, headViewPager);
        group = (LinearLayout) headView.findViewById(R.id.group);
        chatSessionListView.addHeaderView(headView);
        chatSessionListView.addHeaderView(headerView);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                performGoAction("gotoNoticeList", null);
            }
        });

        setMessageHandle();

        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopMenu();
            }
        });
    }

    private void setRingType() {
        int modeType = this.audioManager.getRingerMode();
        // In normal ringer mode the default notification sound plays. In silent or vibrate mode
        // the device vibrates instead.
        if (modeType == AudioManager.RINGER_MODE_NORMAL) {

            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(this.getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.vibrator != null) {

            // The pattern waits 100 ms and then vibrates for 500 ms. Repeat index -1 plays it
            // once.
            long[] pattern = {100, 500};
            this.vibrator.vibrate(pattern, -1);
        }
    }

    //查询后台banner
    private void getHomeFocuses() {
        Doctor currentUser = (Doctor) AppContext.getInstance().getCurrentUser();
        if (currentUser != null) {
            GetArticleListAciton action = new GetArticleListAciton(currentUser.getDoctorId(), currentUser.getUserToken(),
                    "1", "12", getYMDCurrentTime());
            HashMap<String, String> params = new HashMap<>();
            params.put("DeviceID", String.valueOf(2));
            params.put("ApplicationID", "4");
            action.constructRequest(params);

            DoctorManager.getInstance().getBannerImages(action, getActivity(), dataHandler);

        }
    }

    //banner view数据以及banner view显示和隐藏
    private void handleBannerView(List<FocuseImage> focuseImages) {
        // With no banners, or before the view exists, the banner header is hidden and removed.
        // This changes the header offset used by the item click handlers.
        if (focuseImages == null || focuseImages.size() <= 0 || view == null) {
            if (headView != null && chatSessionListView != null) {
                headView.setVisibility(View.GONE);
                chatSessionListView.removeHeaderView(headView);
            }
        } else {
            initViewPager(focuseImages, headViewPager);
        }
    }

    /**
     * 返回当前系统时间
     */
    @SuppressLint("SimpleDateFormat")
    public static String getYMDCurrentTime() {
        // Local time at second precision, on a 24-hour clock.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        return date;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("[chatting] onResume");
        try {
            if (AppContext.getAppContext() != null) {
                // Notices, sessions and the badge refresh on every resume, but only while a user
                // is logged in. Any exception is printed and the resume carries on.
                if (AppContext.getAppContext().getCurrentUser() != null) {


                    addNotice();
                    setChatSession();
                    handleNewMessageCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setChatSession() {
        logger.debug("[chatting] setChatSession");
        List<ChatSession> sessions = ChatManager.getInstance().getChatSessions();
        if (sessions != null) {
            // The list is cleared and refilled in place because the adapter was built around this
            // same list object. A null result from ChatManager leaves the current list as it is.
            chatSessionList.clear();
            chatSessionList.addAll(sessions);
            setChatSessionAdapter();
        }
    }

    void setChatSessionAdapter() {
        logger.debug("[chatting] setChatSessionAdapter");
        // The adapter is created once, and later calls only notify it. The click listeners are set
        // again on every call.
        if (chatSessionAdapter == null) {
            chatSessionAdapter = new ChatSessionAdapter(this.getActivity(), chatSessionList, imageLoader);
            chatSessionListView.setAdapter(chatSessionAdapter);
        } else {
            chatSessionAdapter.notifyDataSetChanged();
        }
        chatSessionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
                // Subtracting the header count turns a list position into an index into
                // chatSessionList. Both headers are present while the banner is shown (offset 2);
                // once handleBannerView removes the banner, only the notice header remains (offset
                // 1). With both headers, position 3 maps to session 1.
                int add = headView.getVisibility() == View.GONE ? 1 : 2;
                if (position >= add) {
                    popupDelMenu(view, position - add);
                }
                return true;
            }
        });

        chatSessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same header offset as the long-click handler. Positions that fall on a
                // header do nothing.
                int add = headView.getVisibility() == View.GONE ? 1 : 2;
                if (position >= add) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("chat_session", (Serializable) chatSessionList.get(position - add));
                    performGoAction("gotoChatting", bundle);
                }
            }
        });
    }

    void popupDelMenu(View view, final int position) {

        CommonPopUpWindow.setLongclickDeletePopView(getActivity(), view, new DataHandler() {
            @Override
            public void onData(int tag, String data, Object object) {
                // Tag 3 clears the stored history for the session and then drops it from the list.
                // The position was fixed when the menu opened.
                if (tag == 3) {
                    //clear chat history
                    long sessionId = chatSessionList.get(position).getSessionId();

                    ChatDAO.getInstance().clearChatHistoryBySession(sessionId);
                    chatSessionList.remove(position);
                    chatSessionAdapter.notifyDataSetChanged();
                }
            }
        });


    }

    private void setMessageHandle() {
        logger.debug("[chatting] setMessageHandle");


        Handler newMessageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message type needs a Bundle carrying a "chat_session"; without one the
                // message is dropped before the switch.
                if (msg == null) {
                    logger.error("[chatting] handleMessage: msg is null");
                    return;
                }
                // get data from message.
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    logger.error("[chatting] handleMessage: data is null");
                    return;
                }
                logger.debug("[chatting] handleMessage 1");
                ChatSession chatSession = (ChatSession) bundle.getSerializable("chat_session");
                if (chatSession == null) {
                    logger.error("[chatting] handleMessage: session is null for msg " + msg.what);
                    return;
                }
                switch (msg.what) {
                    // A received message moves a known session to the top, replacing it with the
                    // incoming object. [A, B, C] with a message for C becomes [C, A, B]. An unseen
                    // session is appended at the end instead.
                    case ChatManager.CHAT_MESSAGE_RECEIVED:
                        logger.debug("[chatting] Session List:CHAT_MESSAGE_RECEIVED");
                        // The sound or vibration plays before the list is updated, once for each
                        // received message.
                        setRingType();
                        boolean isNewMessage = true;
                        if (chatSessionList != null) {
                            for (int i = 0; i < chatSessionList.size(); i++) {
                                if (chatSessionList.get(i).getSessionId() == chatSession.getSessionId()) {
                                    chatSessionList.remove(i);
                                    chatSessionList.add(0, chatSession);
                                    isNewMessage = false;
                                    break;
                                }
                            }
                        }
                        if (isNewMessage) {
                            logger.debug("[chatting] chatSessionList is null?" + (chatSessionList == null));
                            chatSessionList.add(chatSession);
                        }
                        handleNewMessageCount();
                        logger.debug("[chatting] CHAT_MESSAGE_RECEIVED chatSessionAdapter is null?" +
                                (chatSessionAdapter == null));
                        chatSessionAdapter.notifyDataSetChanged();
                        break;
                    // A changed session is replaced in place without reordering. Sessions not
                    // already in the list are ignored.
                    case ChatManager.CHAT_SESSION_CHANGED:
                        // change session.
                        logger.debug("[chatting] :CHAT_MESSAGE_CHANGED");
                        if (chatSessionList != null) {
                            for (int i = 0; i < chatSessionList.size(); i++) {
                                if (chatSessionList.get(i).getSessionId() == chatSession.getSessionId()) {
                                    chatSessionList.set(i, chatSession);
                                    break;
                                }
                            }
                        }
                        logger.debug("[chatting] CHAT_MESSAGE_CHANGED chatSessionAdapter is null?" +
                                (chatSessionAdapter == null));
                        handleNewMessageCount();
                        chatSessionAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        // The session handler is registered in AppContext, which delivers messages 104 (received)
        // and 105 (changed).
        AppContext.getInstance().setChatSessionHandler(newMessageHandler);
    }

    private void handleNewMessageCount() {
        int total = 0;
        for (int i = 0; i < chatSessionList.size(); i++) {
            // A session whose last content is the new-patient flag counts as exactly 1, whatever
            // its newMsgCount. The others add their unread count. A flagged session plus sessions
            // with 2 and 3 unread gives a badge of 6.
            if (chatSessionList.get(i).getLastMsgContent().equals(Constants.Counts.NEW_PATIENT_FLAG)) {
                total = total + 1;
            } else {
                total = total + chatSessionList.get(i).getNewMsgCount();
            }
        }
        if (getActivity() != null) {
            TextView txtTip = (TextView) getActivity().findViewById(R.id.tab_tip);
            // The badge is hidden when the total is 0, and it is only touched while the fragment
            // is attached.
            if (total > 0) {
                txtTip.setVisibility(View.VISIBLE);
                txtTip.setText("" + total);
            } else {
                txtTip.setVisibility(View.GONE);
            }
        }
    }

    private void setPopMenu() {
        // The add icon toggles the menu, and a single PopupWindow is reused. The full-screen
        // background dismisses it when tapped.
        if (setPopWindow.isShowing()) {
            setPopWindow.dismiss();
        } else {
            View popView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_chat_session_pop, null);
            TextView txtAddPatient = (TextView) popView.findViewById(R.id.txt_add_patient);
            TextView txtAnnouncement = (TextView) popView.findViewById(R.id.txt_announcement);
            RelativeLayout layout_bg = (RelativeLayout) popView.findViewById(R.id.layout_bg);

            txtAddPatient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPopWindow.dismiss();
                    performGoAction("gotoAddPatient", null);
                }
            });
            txtAnnouncement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPopWindow.dismiss();

                    Bundle bundle = new Bundle();
                    // The flag tells the add-notice screen it was opened from the session list.
                    bundle.putBoolean("IS_FROM_CHATSESSION", true);

                    performGoAction("gotoAddNotice", bundle);
                }
            });
            layout_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPopWindow.dismiss();
                }
            });
            setPopWindow.setContentView(popView);
            setPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setPopWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setPopWindow.setBackgroundDrawable(new BitmapDrawable());
            setPopWindow.showAsDropDown(addImg);
        }
    }

    /*公告*/
    void addNotice() {
        if (getActivity() != null) {
            // The cached first notice is shown at once, then a fresh request is made.
            // getNoticeDataHandler overwrites the header when that request returns.
            notices = NoticeManager.getInstance().getNoticeListFromCacheDoctor(getActivity());
            if (notices != null && notices.size()>0) {
                Notice n = notices.get(0);
                setHeaderView(n);
            }
            NoticeManager.getInstance().getNoticesDoctor(getActivity(),
                    ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId(),getNoticeDataHandler);

        }
    }

    void setHeaderView(Notice notice) {
        TextView txtContent = (TextView) headerView.findViewById(R.id.txt_content);
        TextView txtTime = (TextView) headerView.findViewById(R.id.txt_time);
        if (notice==null) {
            txtContent.setText("");
            txtTime.setText("");
        } else {
            String lastContent = NoticeManager.getInstance().getLastContent();
            // A non-empty last content from NoticeManager takes precedence over the notice's own
            // text. The time always comes from the notice.
            if (lastContent==null || lastContent.isEmpty()) {
                txtContent.setText(notice.getContent());
            } else {
                txtContent.setText(lastContent);
            }
            txtTime.setText(DateUtil.formatTime(notice.getCreatedTime()));
        }

    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {

    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {

    }


    private ArrayList advPics;
    private ImageView[] imageViews;

    private void initViewPager(List<FocuseImage> list, MyViewPager headViewPager) {
        try {
            // The page list is rebuilt from scratch on every call.
            advPics = new ArrayList<>();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            int size = 0;

            // An empty list still yields one placeholder page, tagged with a blank FocuseImage and
            // without a click listener.
            if (list.size() == 0) {
                FocuseImage focuseImage = new FocuseImage();
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(params);

                imageView.setImageResource(R.drawable.ic_banner_default);
                imageView.setTag(focuseImage);
                advPics.add(imageView);

            } else if (list.size() == 1) {
                FocuseImage focuseImage = list.get(0);
                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(params);
                imageView.setImageResource(R.drawable.ic_banner_default);
                imageLoader.displayImage(list.get(0).getCover(), imageView, options);
                setFoucseClick(imageView, focuseImage);
                imageView.setTag(focuseImage);

                advPics.add(imageView);

            } else {
                size = list.size();
                // Lists of two or three banners are repeated four times over, so two banners yield
                // eight pages. Here the tags hold the 0-based index within list, while the branch
                // below tags from 1.
                if (list.size() < 4) {
                    for (int j = 0; j < 4; j++) {
                        for (int i = 0; i < list.size(); i++) {
                            FocuseImage focuseImage = list.get(i);
                            String url = focuseImage.getCover();
                            ImageView imageView = new ImageView(getActivity());
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setLayoutParams(params);
                            imageView.setTag(i);
                            imageView.setImageResource(R.drawable.ic_banner_default);
                            imageLoader.displayImage(url, imageView, options);
                            setFoucseClick(imageView, focuseImage);
                            advPics.add(imageView);
                        }
                    }

                } else {
                    for (int i = 0; i < list.size(); i++) {
                        FocuseImage focuseImage = list.get(i);
                        String url = focuseImage.getCover();
                        ImageView imageView = new ImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setLayoutParams(params);
                        imageView.setTag(i + 1);
                        imageView.setImageResource(R.drawable.ic_banner_default);
                        imageLoader.displayImage(url, imageView, options);
                        setFoucseClick(imageView, focuseImage);
                        advPics.add(imageView);
                    }
                }

            }
            // size is still 0 for an empty or single-item list, so initPoints adds no dots in that
            // case.
            initPoints(size);
            headViewPager.setmListViews(advPics);
            headViewPager.setImageViews(imageViews);
            HomeViewPagerAdapter adapter = new HomeViewPagerAdapter(advPics);
            headViewPager.setAdapter(adapter);
            // Zero or one page stays fixed at item 0, with no looping and no dots.
            if (list.size() == 1 || list.size() == 0) {
                headViewPager.setCurrentItem(0);
            } else {
                if (imageViews != null) {
                    // Looping starts only when dots were built. The first item is size * 10, so
                    // three banners start at item 30.
                    headViewPager.setCurrentItem(size * 10);
                    headViewPager.startLooping();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*** 默认点数目                   */
    private void initPoints(int size) {
        // Dots exist only for two or more banners. The first dot starts focused and the rest
        // blurred.
        if (size != 1 && size != 0) {
            imageViews = new ImageView[size];
            for (int i = 0; i < size; i++) {
                ImageView dotsView = new ImageView(getActivity());
                dotsView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
                dotsView.setPadding(5, 5, 10, 5);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.setMargins(10, 10, 10, 10);
                dotsView.setLayoutParams(lp);
                imageViews[i] = dotsView;
                if (i == 0) {
                    imageViews[i].setBackgroundResource(R.drawable.banner_dian_focus);
                } else {
                    imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
                }
                group.addView(imageViews[i]);
            }
        }

    }

    public void setFoucseClick(ImageView imageView, final FocuseImage focuseImage) {
        final int linkType = focuseImage.getLinkTargetType();
        final String arcitletitle = focuseImage.getArticleTitle();
        // Link type 0 gets a click listener that does nothing. Type -1 opens the article on a tap.
        // Any other type gets no listener.
        if (linkType == 0) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                }
            });
        } else if (linkType == -1) {
            imageView.setOnTouchListener(new View.OnTouchListener() {
                private long satartCurrentTimeMillis;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    float downX = event.getX();
                    float downY = event.getY();
                    float upX;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            satartCurrentTimeMillis = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                            long endCurrentTimeMillis = System.currentTimeMillis();
                            long result = endCurrentTimeMillis - satartCurrentTimeMillis;
                            upX = event.getX();
                            // Only an ACTION_UP within 500 ms of the preceding ACTION_DOWN opens
                            // the article content as a URL in WebViewActivity.
                            if (result < 500 && upX == downX) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                intent.putExtra("url", focuseImage.getArticleContent());
                                intent.putExtra("title", arcitletitle);
                                intent.putExtra("type", true);
                                startActivity(intent);
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning true claims every touch event on this image.
                    return true;
                }
            });
        }
    }
}
