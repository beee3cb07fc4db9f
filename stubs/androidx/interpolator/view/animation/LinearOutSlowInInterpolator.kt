// Stand-in for androidx.interpolator's LinearOutSlowInInterpolator, which no registry here serves: the
// framework's PathInterpolator on the curve (0, 0) (0.2, 1).
package androidx.interpolator.view.animation

import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

class LinearOutSlowInInterpolator : Interpolator by PathInterpolator(0f, 0f, 0.2f, 1f)
