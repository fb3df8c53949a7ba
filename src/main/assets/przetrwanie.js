// Survival quiz result: the "Spróbuj ponownie" links start the quiz again through the app's bridge.
var links = document.querySelectorAll('a.reload');
for (var i = 0; i < links.length; i++) {
    links[i].addEventListener('click', function (e) {
        e.preventDefault();
        Przetrwanie.reload();
    });
}
