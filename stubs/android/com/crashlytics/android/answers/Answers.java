// Stand-in for the Answers analytics kit, recorded by Fabric.with.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
