/*
 * Shows one photo: newInstance packs a PhotoDTO into the fragment arguments, and onCreateView
 * inflates the layout, reads the DTO back and has AQuery load its URL into the image view.
 */
package com.solbedor.gtdsmaacoandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.solbedor.gtdsmaacoandroid.R;
import com.solbedor.gtdsmaacoandroid.dao.PhotoDTO;

public class PhotoFragment extends Fragment {

    private PhotoDTO photo;

    private static final String PHOTO_DTO = "photoDto";
    String imageUrl = null;

    /**
     * Uses the arguments Bundle rather than a constructor parameter, because the framework
     * restores a fragment's arguments when it recreates the fragment, so the photo survives
     * rotation.
     */
    public static PhotoFragment newInstance(PhotoDTO photo) {
        final PhotoFragment photoFragment = new PhotoFragment();
        final Bundle args = new Bundle();
        args.putSerializable(PHOTO_DTO, photo);
        photoFragment.setArguments(args);
        return photoFragment;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_photo, container, false);
        final ImageView imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
        AQuery aq = new AQuery(imgPhoto);

        // When no DTO is stored, no load is started and the image view keeps whatever the layout
        // gives it.
        this.photo = (PhotoDTO) getArguments().getSerializable(PHOTO_DTO);
        if (this.photo != null) {
            aq.image(this.photo.getUrl());
        }
        return view;
    }



}
