package talvizo.facebook.messenger.fragment;

/**
 * After 337 ms, each .widePic under div._5t8z._4gbt gets one click handler, guarded by the
 * lite_open_video marker. The handler passes its first child's data-store string to
 * adv.onVideoClicked. An empty match only logs.
 */
class VideoSetupRunnable implements Runnable {
    final WebViewFragment fragment;

    VideoSetupRunnable(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.webView.loadUrl("javascript: setTimeout(function() {\n" +
                "            var t = document.querySelectorAll('div._5t8z._4gbt > .widePic');\n" +
                "\t\t\tif (t.length == 0) {\n" +
                "\t\t\t\tconsole.log('video container not found');\n" +
                "\t\t\t}\n" +
                "            for (var i = 0; i < t.length; i++) {\n" +
                "                var data_tag = t[i].firstElementChild;\n" +
                "                if (!t[i].hasAttribute(\"lite_open_video\")) {\n" +
                "\t\t\t\t\t\tconsole.log(data_tag.getAttribute('data-store'));\n" +
                "\t\t\t\t\t\tt[i].setAttribute(\"lite_open_video\", \"yes\");\n" +
                "                        (function(data_tag) {\n" +
                "                                t[i].addEventListener('click', function(event) {\n" +
                "                                    event.preventDefault();\n" +
                "\t\t\t\t\t\t\t\t\tconsole.log(data_tag.getAttribute('data-store'));\n" +
                "                                    adv.onVideoClicked(data_tag.getAttribute('data-store'))\n" +
                "                                });\n" +
                "                        })(data_tag);\n" +
                "\t\t\t\t}\n" +
                "\t\t\t\telse {\n" +
                "\t\t\t\t\tconsole.log('video not found');\n" +
                "\t\t\t\t}\n" +
                "            }\n" +
                "                }, 337);");
    }
}
