(function() {
    if (window.NativeInterface && document.getElementById('app')) {
        NativeInterface.closeSplash();
        NativeInterface.stopJsLoop();
    }
})();
/* checkFileComplete */
