/*
 * Mutable packet header record, paired with a payload by CustomBufferData.
 */
package org.dorbezo.ismcv.vstarcam;

public class CustomBufferHead {

    public int startcode;	// 包起始字节
    public int length;		// 包长度

}
