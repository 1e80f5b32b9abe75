package com.braratro.portallite.services;

import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.BaseTask;

/**
 * No-op AppRequest for fire-and-forget posts such as LocationService.sendLocation, where no
 * outcome is reported back.
 */
public class VoidRequestListener implements AppRequest {
    @Override
    public <T> void onRequestStarted(BaseTask<T> task) {

    }

    @Override
    public <T> void onRequestCompleted(BaseTask<T> task) {

    }

    @Override
    public <T> void onRequestFailed(BaseTask<T> task) {

    }

    @Override
    public void onLoginStarted() {

    }

    @Override
    public void onLoginCompleted() {

    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public void onMinimumAppVersion() {

    }

    @Override
    public void onServerDown() {

    }
}
