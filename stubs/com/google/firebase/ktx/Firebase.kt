// Stand-in for Firebase (an analytics service, not rebuilt): the receiver of the ktx accessors.
package com.google.firebase.ktx

object Firebase
