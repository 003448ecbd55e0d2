/*
 * Requests that fragments send to their hosting activity: opening screens and pickers, adding,
 * editing or applying marks, and starting the camera or a purchase. Several calls carry a request
 * code that the implementer passes on.
 */
package com.lordavia.watermark.component;

import com.lordavia.watermark.provider.AlbumInfo;
import com.lordavia.watermark.provider.Mark;

public interface MarkActionListener {
    void showAlbum(int requestCode);

    void openPhotoEditor(AlbumInfo albumInfo, int requestCode);

    void setEditImagePath(String imagePath);

    void showEditPhoto(String imagePath);

    void addMark(Mark mark);

    void editMark(Mark mark, int requestCode);

    void updateMark(Mark mark);

    void openNewTextMark(int requestCode);

    void openPremium();

    void showGetMore();

    void applySticker(String stickerUrl);

    void requestCamera(int requestCode);

    void popTopFragment();
}
