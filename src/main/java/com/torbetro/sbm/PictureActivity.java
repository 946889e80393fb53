package com.torbetro.sbm;

// The profile picture, taken the same way as the form's photo.
public class PictureActivity extends CameraActivity {
}
