// The framework's Bundle, declared for the stand-in AIDL above.
package android.os;

parcelable Bundle;
