package com.mivavan.rambooster.privacy.ui;

import androidx.fragment.app.Fragment;

public class PrivacyScannerFragment extends Fragment {
}
