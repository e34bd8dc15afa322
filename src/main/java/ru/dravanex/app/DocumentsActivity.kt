package ru.dravanex.app

import android.app.Activity
import android.os.Bundle

class DocumentsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_documents)
    }
}
