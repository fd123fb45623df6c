package sdk.core

/** The core API class that the Unity game creates (through `AndroidJavaObject`). */
class UnityCore : SmartlookCore()
