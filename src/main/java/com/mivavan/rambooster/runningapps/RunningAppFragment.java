package com.mivavan.rambooster.runningapps;

import androidx.fragment.app.Fragment;

public class RunningAppFragment extends Fragment {
}
