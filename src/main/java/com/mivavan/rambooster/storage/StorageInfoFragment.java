package com.mivavan.rambooster.storage;

import androidx.fragment.app.Fragment;

public class StorageInfoFragment extends Fragment {
}
