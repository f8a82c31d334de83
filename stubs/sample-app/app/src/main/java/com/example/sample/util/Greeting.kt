// Text shown by the sample app
package com.example.sample.util

object Greeting {
    const val TITLE = "Hello"
}
