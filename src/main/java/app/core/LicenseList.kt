package app.core

/**
 * The open-source parts the app ships, for the Licenses screen: a name, the licence, and its
 * notice lines.
 */
enum class LicenseList(val label: String, val value: String, val items: List<String>) {
    KOTLIN("Kotlin Standard Library", "Apache License 2.0 · Copyright JetBrains s.r.o. and Kotlin Programming Language contributors", APACHE),
    OKHTTP("OkHttp", "Apache License 2.0 · Copyright Square, Inc.", APACHE),
    OKIO("Okio", "Apache License 2.0 · Copyright Square, Inc.", APACHE),
    ZXING("ZXing", "Apache License 2.0 · Copyright ZXing authors", APACHE),
    WHISPER("whisper.cpp and ggml", "MIT License · Copyright The ggml authors", MIT),
    MODEL("Whisper tiny.en model", "MIT License · Copyright OpenAI", MIT),
    ATKINSON("Atkinson Hyperlegible", "SIL Open Font License 1.1 · Copyright Braille Institute of America, Inc.", listOf(
        "This Font Software is licensed under the SIL Open Font License, Version 1.1.",
        "The license is available with a FAQ at https://openfontlicense.org",
    ));
}

private val APACHE = listOf(
    "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License. You may obtain a copy of the License at https://www.apache.org/licenses/LICENSE-2.0",
    "Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.",
)

private val MIT = listOf(
    "Permission is hereby granted, free of charge, to any person obtaining a copy of this software and associated documentation files (the \"Software\"), to deal in the Software without restriction, including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so, subject to the following conditions:",
    "The above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software.",
    "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.",
)
