package talvizo.facebook.messenger.fragment;

import android.os.Build;

import talvizo.facebook.messenger.FacebookLightApplication;

/**
 * After 100 ms in the page, adds a click handler to the single-photo stage. The handler reads the
 * image URL from the JSON data-store of i.img and opens it through adv.openPhoto with an empty
 * title. The page must expose adv.
 */
class PhotoSingleSetupRunnable implements Runnable {
    final WebViewFragment fragment;

    PhotoSingleSetupRunnable(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.webView.loadUrl("javascript: setTimeout(function() {\n" +
                "    var t = document.querySelector('div[data-sigil=\"photo-stage marea\"]');\n" +
                "console.log('SETUP PHOTO SINGLE');\n" +
                "console.log(t);\n" +
                "\tvar div = document.querySelector('div.atb');\n" +
                "\t(function(div) {\n" +
                "                t.addEventListener('click', function(event) {\n" +
                "                    event.preventDefault();\n" +
                "var img = t.querySelector('i.img[data-store]');\n" +
                "var imgUrl = '';\n" +
                "console.log(img.dataset.store);\n" +
                "imgUrl = JSON.parse(img.dataset.store);\n" +
                "console.log(imgUrl.imgsrc);\n" +
                "console.log(imgUrl);" +
                "                    adv.openPhoto(imgUrl.imgsrc, '');\n" +
                "                });\n" +
                "            })(div);\n\n" +
                "}, 100);", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
    }
}
