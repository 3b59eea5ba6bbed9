(function() {
    if (window.NativeInterface && document.getElementById('pane-side')) {
        NativeInterface.onChatScreen();
    }
})();
/* checkFileComplete */
