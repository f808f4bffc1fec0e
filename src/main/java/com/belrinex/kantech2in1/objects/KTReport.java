package com.belrinex.kantech2in1.objects;

/**
 * A report that the server can send by e-mail: the id and name of KTOperationObject.
 */
public class KTReport extends KTOperationObject {

    /**
     * ReportListXmlHandler fills it from the PKDATA and DESCRIPTION values.
     */
    public KTReport() {
    }
}
