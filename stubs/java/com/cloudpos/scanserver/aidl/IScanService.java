// Stand-in: the POS maker's AIDL interface for its scan service, which no registry serves.
// The app only holds a reference of this type.
package com.cloudpos.scanserver.aidl;

public interface IScanService extends android.os.IInterface {
}
