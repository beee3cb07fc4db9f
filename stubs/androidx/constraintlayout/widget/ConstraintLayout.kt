// Stand-in for androidx.constraintlayout's ConstraintLayout, which no registry here serves: only the
// constructors that this library calls. It lays its children out as the framework's FrameLayout does.
package androidx.constraintlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ConstraintLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
}
