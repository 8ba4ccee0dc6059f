package com.velvalin.service;

/** The SIP service of the host: registration, calls, DTMF, SMS. */
interface IPJSIPService {
    void register();
    void checkSms();
    int makeCall(String number);
    void acceptCall(int callId);
    void rejectCall(int callId);
    void releaseCall(int callId);
    void sendDTMF(int callId, String dtmf);
    void setCallHold(int callId, boolean hold);
    void makeConference(int callId);
    void transferCall(int callId, String number);
    void transferCalls(int callId, int otherCallId);
    boolean isTunnelEnabled();
    void sendSms(String number, String text);
}
