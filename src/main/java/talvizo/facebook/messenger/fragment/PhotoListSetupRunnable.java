package talvizo.facebook.messenger.fragment;

import android.os.Build;

import talvizo.facebook.messenger.FacebookLightApplication;

/**
 * After 400 ms, the first img src of every div._i81 goes to adv.addPhoto, and the tile gets a
 * click handler opening that src with the title from div._26p9, or "" if absent. The
 * lite_open_photo marker makes later runs skip tiles already set up.
 */
class PhotoListSetupRunnable implements Runnable {
    final WebViewFragment fragment;

    PhotoListSetupRunnable(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.webView.loadUrl("javascript: setTimeout(function() {\n" +
                "    var t = document.querySelectorAll('div._i81');\n" +
                "  \tvar title_tag = document.querySelector('div._26p9');\n" +
                "  \tvar title;\n" +
                "  \tif (title_tag) {\n" +
                "                title = title_tag.textContent;\n" +
                "    }else {title = \"\"}\n" +
                "  \tconsole.log(title);\n" +
                "    for (var i = 0; i < t.length; i++) {\n" +
                "        var img_tags = t[i].getElementsByTagName('img');\n" +
                "        if (img_tags.length > 0 && !t[i].hasAttribute(\"lite_open_photo\")) {\n" +
                "            var img_tag = img_tags[0];\n" +
                "            adv.addPhoto(img_tag.getAttribute('src'));\n" +
                "             t[i].setAttribute(\"lite_open_photo\", \"yes\");\n" +
                "            \n" +
                "            \n" +
                "            (function(img_tag) {\n" +
                "                t[i].addEventListener('click', function(event) {\n" +
                "                    event.preventDefault();\n" +
                "                    console.log(title);\n" +
                "                    adv.openPhoto(img_tag.getAttribute('src'), title);\n" +
                "                });\n" +
                "            })(img_tag);\n" +
                "        }\n" +
                "    }\n" +
                "}, 400);", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
    }
}
