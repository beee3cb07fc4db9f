// Stand-in for androidx.appcompat's AppCompatTextView, which no registry here serves: the framework's
// TextView with the one constructor that this library calls.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class AppCompatTextView(context: Context, attributeSet: AttributeSet) : TextView(context, attributeSet)
