// The guessing quiz's second page (PostFragment.setView), the bar kept above the quiz while it is played: of the
// served markup it shows only the quizTemp block's title, with the score.
var questions = document.querySelectorAll('.question').length;
var result = document.getElementById('result');
for (var i = 0; i < document.body.children.length; i++) {
    document.body.children[i].hidden = document.body.children[i] !== result;
}
result.querySelector('.result-inner').hidden = true;
result.hidden = false;

// Called by the app (ZgadywankaInterface.answered) after each answer: count is the number guessed right so far.
function answerClicked(count) {
    result.querySelector('.result-title h2').innerHTML = 'Twój wynik: <b>' + count + '/' + questions + '</b>';
}

answerClicked(0);
