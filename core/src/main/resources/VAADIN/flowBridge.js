// The page side of legacy applications in a Flow page: the functions their client calls on
// window.Vaadin.Flow. Loaded by AbstractLegacyWrapper right after vaadinBootstrap.js, before the
// legacy application is started.
(function () {
    var flow = window.Vaadin.Flow;
    var layoutTimer;

    flow.runDelayedLayout = function () {
        clearTimeout(layoutTimer);
        layoutTimer = setTimeout(function () {
            if (window.vaadin && window.vaadin.forceLayout) {
                window.vaadin.forceLayout();
            }
        }, 0);
    };

    // A wrapper element that changes size lays the legacy components out again.
    flow.registerResizeCallbacks = function (element, isIE, appId) {
        new ResizeObserver(flow.runDelayedLayout).observe(element);
    };

    // Hands the responses queued before the legacy client was ready to its UI element.
    flow.registerPendingServerResponsesForApplication = function (appId) {
        var queue = (flow.pendingResponses || {})[appId] || [];
        var uiElement = document.getElementById(window.mprUiId).firstElementChild;
        while (queue.length > 0) {
            uiElement.setResponse(queue.shift());
        }
    };

    // Runs the listeners the legacy client left in MockBindingStore[appId][nodeId] once the
    // wrapper element appId-nodeId is in the page.
    new MutationObserver(function () {
        var store = window.MockBindingStore || {};
        Object.keys(store).forEach(function (appId) {
            Object.keys(store[appId]).forEach(function (nodeId) {
                if (document.getElementById(appId + "-" + nodeId)) {
                    var listener = store[appId][nodeId];
                    delete store[appId][nodeId];
                    listener();
                }
            });
        });
    }).observe(document.body, { childList: true, subtree: true });
})();
