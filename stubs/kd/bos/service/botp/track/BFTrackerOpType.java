// Stand-in of the kd.bos platform: the kind of operation the write-back tracker follows.
package kd.bos.service.botp.track;

public enum BFTrackerOpType {
    Save
}
