/*
 * Plain data holders for request and response values exchanged with a test device. None has
 * behaviour, and each field starts at its Java default (0, false or null).
 */
package com.tordaro.blue.util;

import java.util.Date;

public class TestCapData {

    //
    // TestCap
    //

    public static class RetrieveMissingLogRowsTestCapRequestData {
        public int firstLogIndex;
    }

    public static class LogRowResponseData {
        public boolean isRetrieved;
        public boolean isLoggedValue;
        public int sessionId;
        public int rowIndex;
        public int rawADC;
        public int temperatureADC;
    }

    public static class StartLoggingTestCapRequestData {

        public int periodSeconds;
        /**
         * Nothing here sets either date, so both may be null.
         */
        public Date start;
        public Date end;
    }



    public static class SetCapSerialRequestData {
        public String serialNumber;
    }

    public static class SetSerialCheckPOSTResponseData {
        public int postStatus;
        public int firmwareVersion;
    }


    public static class GetSerialResponseData {
        public String bluetoothName;
        public String serialNumber;
    }

}  //  end class TestCapData
