/*
 * Pairs a packet's raw payload bytes with its header.
 */
package org.dorbezo.ismcv.vstarcam;

public class CustomBufferData {

    public byte[] data;
    public CustomBufferHead head;

}
