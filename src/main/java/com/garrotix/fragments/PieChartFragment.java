package com.garrotix.fragments;

public class PieChartFragment extends androidx.fragment.app.Fragment {
}
