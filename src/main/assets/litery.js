// Letters quiz result page (QuestionsRecycleViewAdapter): the score's percentage counts up to its value.
var scores = document.querySelectorAll('.score span');
for (var i = 0; i < scores.length; i++) {
    (function (span) {
        var value = parseInt(span.textContent, 10);
        var shown = 0;
        span.textContent = '0';
        var timer = setInterval(function () {
            shown = Math.min(value, shown + 2);
            span.textContent = shown;
            if (shown >= value) clearInterval(timer);
        }, 20);
    })(scores[i]);
}
