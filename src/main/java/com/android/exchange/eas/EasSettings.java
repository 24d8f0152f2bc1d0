/*
 * Sends an Exchange Settings command carrying the device information, built from the setup of an
 * existing operation. getRequestEntity wraps the fields written by
 * addDeviceInformationToSerializer in one outer element. handleResponse maps a successful
 * SettingsParser parse to 1 and a failed one to -99, and sendDeviceInformation reports true only
 * when performOperation yields 1.
 */
package com.android.exchange.eas;

import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.SettingsParser;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Performs an Exchange Settings command to send the device information
 */
public class EasSettings extends EasOperation {

    public EasSettings(EasOperation orig) {
        super(orig);
    }

    public boolean sendDeviceInformation() {
        final int result = performOperation();
        return result == 1;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException {
        final Serializer s = new Serializer();
        s.start(1157);
        addDeviceInformationToSerializer(s);
        s.end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException {
        // The HTTP status is not checked here; the body is parsed whatever status the response
        // carries.
        final boolean result = new SettingsParser(response.getInputStream()).parse();
        return result ? 1 : -99;
    }

    @Override
    protected String getCommand() {
        return "Settings";
    }

}
