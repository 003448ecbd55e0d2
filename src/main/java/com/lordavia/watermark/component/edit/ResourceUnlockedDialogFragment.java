/*
 * Dialog telling the user that a resource was unlocked, built from one URI string passed in the
 * arguments. The thumbnail is loaded from that URI with Picasso. When the path has more than two
 * segments, the title also names the resource type.
 */
package com.lordavia.watermark.component.edit;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.watermark.R;
import com.lordavia.watermark.util.ResourceUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 资源解锁提示对话框
 */

public class ResourceUnlockedDialogFragment extends DialogFragment {


    public ResourceUnlockedDialogFragment() {
    }

    public static final DialogFragment newInstance(String data) {
        DialogFragment fragment = new ResourceUnlockedDialogFragment();
        Bundle bundle = new Bundle();
        // Stored in the arguments so the data survives recreation through the empty constructor.
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.AppCompatAlertDialogStyle;
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resource_unlocked, container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        ImageView thumbnail = view.findViewById(R.id.thumbnail);

        Uri uri = Uri.parse(getArguments().getString("data"));
        List<String> segments = uri.getPathSegments();
        // Example: path segments a, frame, 7 give type frame, which is looked up as the string
        // resource s_frame and shown after the unlock label. Shorter paths keep the layout's own
        // title.
        if(segments.size() > 2) {
            String type = segments.get(1);
            String typeName = ResourceUtil.getStringByName(getContext(), "s_" + type);
            ((TextView) view.findViewById(R.id.tv_title)).setText(getString(R.string.unlock_resource) + " : " + typeName);
        }

        Picasso.with(getContext()).load(uri).into(thumbnail);
    }
}
