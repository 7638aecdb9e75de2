// Stand-in for the maker's About library (com.idoabout, not served): shows the app's name and
// version and the ICP number its caller hands it in the "icpnum" extra.
package com.idoabout.body

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.idoabout.R

class AboutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val info = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.about_app_name).text = applicationInfo.loadLabel(packageManager)
        findViewById<TextView>(R.id.about_version).text = "V" + info.versionName
        findViewById<TextView>(R.id.about_icp).text = intent.getStringExtra("icpnum")
    }
}
