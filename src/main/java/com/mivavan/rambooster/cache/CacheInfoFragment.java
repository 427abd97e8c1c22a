package com.mivavan.rambooster.cache;

import androidx.fragment.app.Fragment;

public class CacheInfoFragment extends Fragment {
}
