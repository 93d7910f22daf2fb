/*
 * Shows a translucent, frameless two-pane picker: shortcut categories from ShortcutManager on the
 * left and the shortcuts of the selected category on the right. onCreate copies the category list,
 * then onCreateView marks the first category selected and fills the right list, and each left tap
 * moves the selected flag and rebuilds the right adapter. Tapping a shortcut passes its position
 * and object to the listener set with setDialogSelectdItemListener and closes the dialog, and
 * touches that reach the root view unhandled close it too.
 */
package com.brarania.common.ui.common.dialog;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welsanex.askdr.R;
import com.brarania.common.business.chat.ShortcutManager;
import com.brarania.common.model.ShortCut;
import com.brarania.common.model.ShortCutCategory;
import com.brarania.common.ui.adapter.CategoryItemListAdapter;
import com.brarania.common.ui.adapter.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShortcutDialog extends DialogFragment {

    private List<ShortCutCategory> mScenes;
    private List<ShortCutCategory> mSceneCategories;

    private ListView mListViewScene;
    private ListView mListViewSceneCategory;

    private DialogSelectdItemListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);

        List<ShortCutCategory> sceneCategories = ShortcutManager.getInstance().getShortcutCategories();
        // The list is a private copy, but it holds the same category references the manager
        // returned, so the isSelected flags set here are on those shared objects.
        mSceneCategories = new ArrayList<>();
        mSceneCategories.addAll(sceneCategories);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_occasion, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable drawable = new ColorDrawable();
        drawable.setAlpha(180);
        getDialog().getWindow().setBackgroundDrawable(drawable);

        // Inflating with rootView as parent attaches the occasion layout inside it and returns
        // rootView, so both list lookups search the whole tree.
        View childView = inflater.inflate(R.layout.occasion, (ViewGroup)rootView);
        mListViewSceneCategory = (ListView) childView.findViewById(R.id.listView_left);
        mListViewScene = (ListView) childView.findViewById(R.id.listView_right);
        final CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), mSceneCategories);
        mListViewSceneCategory.setAdapter(adapter);
        mListViewSceneCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears every flag before setting the tapped one, so exactly one category is
                // marked; e.g. tapping position 2 leaves only index 2 selected and loads its
                // shortcuts on the right.
                for (int i = 0; i < mSceneCategories.size(); i++) {

                    mSceneCategories.get(i).isSelected = false;
                }

                if (mSceneCategories.size() > 0) {
                    mSceneCategories.get(position).isSelected = true;
                    itemClick(position);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // With at least one category, the first one starts selected and its shortcuts fill the
        // right list; with none, the right list gets no adapter and stays empty.
        ListAdapter listAdapter = mListViewSceneCategory.getAdapter();

        if (listAdapter != null) {

            if (mSceneCategories.size() > 0) {
                for (ShortCutCategory category : mSceneCategories) {
                    category.isSelected = false;
                }
                mSceneCategories.get(0).isSelected = true;
                itemClick(0);
            }
            adapter.notifyDataSetChanged();
        }

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the first touch that reaches the root, on
                // touch-down, closes the dialog.
                dismiss();
                return true;
            }
        });

        return rootView;
    }

    private void itemClick(int position) {

        ShortCutCategory category = mSceneCategories.get(position);

        // Each category change installs a new adapter and item listener, and the final list
        // captured here is the one a tapped position indexes.
        final List<ShortCut> list = ShortcutManager.getInstance().getShortcutsByCategory(category.getShortcutCategoryCode());

        final CategoryItemListAdapter adapter = new CategoryItemListAdapter(getActivity(), list);
        mListViewScene.setAdapter(adapter);

        mListViewScene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With no listener set, tapping a shortcut does nothing and the dialog stays open.
                if (mListener != null) {

                    mListener.onItemSelected(position, list.get(position));
                    dismiss();
                }

            }
        });
    }

    public void setDialogSelectdItemListener(DialogSelectdItemListener listener) {

        mListener = listener;
    }
}
