// Offers the jump once, when playback reaches the start of a marked segment (the first danmaku
// that named its end).
var __djPoints = [];
var __djOffered = {};

function __djPrompt(positionMs) {
    for (var i = 0; i < __djPoints.length; i++) {
        var point = __djPoints[i];
        if (positionMs >= point.startMs && positionMs < point.startMs + 5000 && !__djOffered[point.targetMs]) {
            __djOffered[point.targetMs] = true;
            return {prompt: '弹幕说广告到 ' + __djFormat(point.targetMs) + ' 结束，跳过？', targetMs: point.targetMs};
        }
    }
    return {};
}
