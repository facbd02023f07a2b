// Stand-in demand main script: keeps the playing video and hands each danmaku segment to the
// worker, answering the player with the decoded danmaku.
var video = {};
cron.onMessage = function (text) {
    var message = JSON.parse(text);
    if (message.type === 'video') {
        video = message;
        return '{}';
    }
    if (message.type === 'progress') {
        return '{}';
    }
    var result = JSON.parse(cron.callWorker(JSON.stringify(message)));
    return JSON.stringify({index: result.index, danmaku: result.danmaku});
};
