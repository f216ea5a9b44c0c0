package com.zalsavik.vas3gapi.callback;

import com.zalsavik.vas3gapi.entity.ParticipantActivation;

import retrofit2.Callback;

/**
 * Gets activateByHeader's raw Retrofit response.
 */
public interface ActivationByHeaderCallback extends Callback<ParticipantActivation> {
}
