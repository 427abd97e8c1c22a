package com.mivavan.rambooster.appman;

import androidx.fragment.app.Fragment;

public class AppManagerFragment extends Fragment {
}
