// Main activity of the sample app; plugins' native code is added after the builder
package com.example.sample

import com.example.sample.util.Greeting

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WMatrixImpl.Builder(this)
            .setTitle(Greeting.TITLE)
            .build()
    }
}
