package com.garrotix.fragments;

public class PreferenceHeader {
}
