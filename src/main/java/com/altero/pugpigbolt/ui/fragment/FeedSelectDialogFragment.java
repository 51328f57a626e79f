/*
 * onCreate sets the dialog theme. onCreateView builds a FragmentContainerView and, on first
 * creation only, adds a FeedSelectFragment that carries this fragment's own arguments.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentContainerView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.BaseDialogFragment;

/**
 * Full-screen dialog destination of a timeline set link; shows a FeedSelectFragment with the same
 * arguments.
 */
public class FeedSelectDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentContainerView view = new FragmentContainerView(inflater.getContext());
        // A fixed id lets add target this container and lets the child fragment manager restore
        // the child into it.
        view.setId(R.id.contentview);
        // A restored child fragment comes back by itself.
        if (savedInstanceState == null) {
            FeedSelectFragment fragment = new FeedSelectFragment();
            fragment.setArguments(getArguments());
            // commit is asynchronous, so the child is attached after the container has been
            // returned.
            getChildFragmentManager().beginTransaction().add(view.getId(), fragment).commit();
        }
        return view;
    }
}
