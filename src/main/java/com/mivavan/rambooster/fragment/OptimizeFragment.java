package com.mivavan.rambooster.fragment;

import androidx.fragment.app.Fragment;

public class OptimizeFragment extends Fragment {
}
