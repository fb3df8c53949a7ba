// The web quiz's page (PostFragment.setView): plays the served quiz markup and shows its result in the quizTemp
// block, through the app's bridge Android (and, for the guessing quizzes, Zgadywanka). The markup: .question blocks
// of .answer buttons (the right one has data-correct), .quiz-result blocks (an h2 and a text, data-min the least
// score), links to other quizzes with data-post.

// Called by the app when the page becomes visible: the page's ads. No ad is ever loaded here, so it loads none.
function loadAds() {
}

// Shows a result in the quizTemp block; the app then shows its share bar.
function showResult(title, content) {
    var result = document.getElementById('result');
    result.querySelector('.result-title h2').innerHTML = title;
    result.querySelector('.result-content').innerHTML = content;
    result.hidden = false;
    Android.finished();
}

// Answers: one per question, those with data-correct score. After the last one the result with the highest
// data-min not above the score is shown.
var questions = document.querySelectorAll('.question');
var score = 0;

function nextQuestion() {
    for (var i = 0; i < questions.length; i++) {
        if (!questions[i].classList.contains('answered')) return questions[i];
    }
    return null;
}

function showScore() {
    var results = document.querySelectorAll('.quiz-result');
    var best = null;
    for (var i = 0; i < results.length; i++) {
        var min = parseInt(results[i].getAttribute('data-min'), 10);
        if (min <= score && (best === null || min >= parseInt(best.getAttribute('data-min'), 10))) best = results[i];
    }
    var body = best.cloneNode(true);
    var title = body.removeChild(body.querySelector('h2'));
    showResult('<span>Twój wynik: <b>' + score + '/' + questions.length + '</b></span> ' + title.innerHTML, body.innerHTML);
}

function answer(button) {
    var question = button.parentNode;
    if (question.classList.contains('answered')) return;
    question.classList.add('answered');
    if (button.hasAttribute('data-correct')) {
        button.classList.add('correct');
        score++;
    } else {
        button.classList.add('wrong');
    }
    var next = nextQuestion();
    if (window.Zgadywanka) {
        Zgadywanka.answered(score);
        if (next) {
            Zgadywanka.scroll(next.offsetTop);
        } else {
            Zgadywanka.finished();
        }
    }
    if (!next) showScore();
}

var answers = document.querySelectorAll('.question .answer');
for (var i = 0; i < answers.length; i++) {
    answers[i].addEventListener('click', function () {
        answer(this);
    });
}

// The result's share button shares the page: its title, description, the result's image and its address.
document.querySelector('#result .share').addEventListener('click', function () {
    var image = document.querySelector('#result .result-content img');
    Android.showFB(document.title, document.querySelector('meta[name=description]').content,
        image ? image.src : '', document.getElementById('url').value);
});

// Links to another quiz (data-post) open it in this page.
document.addEventListener('click', function (e) {
    var link = e.target.closest('a[data-post]');
    if (!link) return;
    e.preventDefault();
    Android.newSingle(parseInt(link.getAttribute('data-post'), 10));
});
